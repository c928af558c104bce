/*
 * Holds one row of a two-sided line comparison: for each side a line number, the line's text and a
 * marker. The marker is DELETE ("red_"), NEW ("green_") or NONE (empty), and the getters replace
 * an empty line with a placeholder so that an empty row still has content.
 */
package com.sytavia.cubewiki.wiki.model;

public class DiffModel
{
  public static final String DELETE = "red_";
  public static final String NEW    = "green_";
  public static final String NONE   = "";

  private int                line1;
  private int                line2;
  private String             type1  = NONE;
  private String             type2  = NONE;
  private String             code1  = NONE;
  private String             code2  = NONE;

  /**
   * Convenience form for an unchanged row: both markers become NONE.
   */
  public DiffModel(int line1, String code1, int line2, String code2)
  {
    this(line1, code1, NONE, line2, code2, NONE);
  }

  public DiffModel(int line1, String code1, String type1, int line2,
                   String code2, String type2)
  {
    this.line1 = line1;
    this.line2 = line2;
    this.code1 = code1;
    this.code2 = code2;
    this.type1 = type1;
    this.type2 = type2;
  }

  public int getLine1()
  {
    return line1;
  }

  public int getLine2()
  {
    return line2;
  }

  public String getType1()
  {
    return type1;
  }

  public String getType2()
  {
    return type2;
  }

  /** @return code of the first line, a non-breaking space if it is empty */
  public String getCode1()
  {
    // Null, "" or a lone "\r" all yield "&nbsp;\r". Any other text, including whitespace such as "
    // ", is returned unchanged.
    if (code1 == null || "".equals(code1) || "\r".equals(code1))
      return "&nbsp;\r";
    else
      return code1;
  }

  /** @return code of the second line, a non-breaking space if it is empty */
  public String getCode2()
  {
    // Same placeholder rule as getCode1, applied to the second side.
    if (code2 == null || "".equals(code2) || "\r".equals(code2))
      return "&nbsp;\r";
    else
      return code2;
  }
}
