/*
 * Validates each row of a table, mapping column names to the validator for that column. Every item
 * in a row goes to the validator for its name, and names with no validator are reported as
 * unknown. Columns absent from a row are validated as empty items. Each error is stamped with the
 * table name and the row's position before being collected into one result.
 */
package com.sytavia.cubewiki.wiki.forms.dataprocessing.validation;

import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.DefaultItem;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.Item;
import com.sytavia.cubewiki.wiki.forms.dataprocessing.model.TableItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TableItemValidator implements ItemValidator {

    private Map<String, ItemValidator> columns;

    public TableItemValidator(Map<String, ItemValidator> columns) {
        this.columns = columns;
    }


    @Override
    public ValidationResult validateItem(Item item) throws RuntimeException {
        if(!(item instanceof TableItem)) throw new RuntimeException("wrong validator");
        // Copied per call, so later changes to the caller's map do not affect a validation already
        // running.
        Map<String, ItemValidator> colValidators = new HashMap<String,ItemValidator>(columns);

        ValidationResult.ValidationResultBuilder vrb = new ValidationResult.ValidationResultBuilder();
        TableItem.TableItemRow[] rows = ((TableItem) item).getRows();

        ValidationResult result;
        for(int current = 0 ; current < rows.length; current++) {
            TableItem.TableItemRow row = rows[current];
            Collection<Item> items = row.getItems();
            // Starts with every column name; names seen in the row are removed, so what remains
            // are the columns this row lacks.
            HashSet<String> uncheckedNames = new HashSet<String>(colValidators.keySet());
            for(Item i : items) {
                if(colValidators.containsKey(i.getName())) {
                    result = colValidators.get(i.getName()).validateItem(i);
                    for(ValidationError err : result.getErrors()) {
                        //set missing properties here
                        err.setTableName(item.getName());
                        // These setters overwrite earlier values, so errors from a nested table
                        // end up with this table's name and line.
                        err.setTableLine(current);
                        vrb.addError(err);
                    }
                    uncheckedNames.remove(i.getName());
                } else {
                    // An item whose name has no column validator is reported once per occurrence,
                    // and its value is not checked.
                    ValidationError error = new ValidationError(ValidationErrorType.NAME_NOT_FOUND);
                    error.setItemName(i.getName());
                    error.setTableName(item.getName());
                    error.setTableLine(current);
                    vrb.addError(error);
                }
            }
            //validate columns missing from this row as empty items
            for(String name : uncheckedNames) {
                // A null values array becomes empty, so a rule rejecting empty input still flags a
                // missing cell. A column validator that expects a table would throw here, since it
                // receives a DefaultItem.
                result = colValidators.get(name).validateItem(new DefaultItem(name, null));
                for(ValidationError err : result.getErrors()) {
                    err.setTableName(item.getName());
                    err.setTableLine(current);
                    vrb.addError(err);
                }
            }
        }

        return vrb.build();
    }

}
