/*
 * Collects the string keys shared between code and page templates as constants. Interface fields
 * are implicitly public, static and final, so these are compile-time constants inlined into
 * classes that use them, and changing a value requires recompiling those classes. The Java name
 * and the string value often differ, and only the value is the key: changing a value changes the
 * key, while renaming a constant does not.
 */
package com.sytavia.cubewiki.wiki.template;

public interface Template {
   String MESSAGE = "message";
   String TOPIC = "topic";
   String PAGE_TITLE = "pageTitle";
   String PAGE_CONTENT = "pageContent";
   String PAGE_DESCRIPTORS = "pageDescriptors";
   /**
    * The value drops the page prefix, so the key is hasCategory; category, categories, hasAlias,
    * alias, aliases and isNewest follow the same pattern.
    */
   String PAGE_HAS_CATEGORY = "hasCategory";
   String PAGE_CATEGORY = "category";
   String PAGE_CATEGORIES = "categories";
   String PAGE_HAS_ALIAS = "hasAlias";
   String PAGE_ALIAS = "alias";
   String PAGE_ALIASES = "aliases";
   String PAGE_IS_NEWEST = "isNewest";
   String PAGE_URL = "pageUrl";
   String VM_SKIN = "skin";
   String CONTEXTPATH = "contextPath";
   /**
    * subSession and tabsession differ in capitalization, and keys are matched as exact strings, so
    * each must be spelled exactly as given here.
    */
   String SUBSESSION = "subSession";
   String TABSESSION = "tabsession";
   /**
    * Both redirect keys are entirely lower case, unlike the camelCase used by most values here.
    */
   String REDIRECTED_FROM_TOPIC = "redirectedfromtopic";
   String REDIRECTED_FROM_DOCID = "redirectedfromdocid";
   String REDIRECT = "redirect";
   String DISAMBIGUATION = "disambiguation";
   String DISAMBIGUATIONTEXT = "disambiguationText";
   String SEARCH_RESULTS = "searchResults";
   String IS_FULLTEXT_SEARCH = "isFulltextSearch";
   String FULLTEXT_SEARCH_VALUE = "fulltextSearchValue";
   String SEARCH_TITLE = "searchTitle";
   String NO_RESULTS = "noResults";
   String CREATE_PAGE = "createPage";
   String CAN_CREATE_PAGE = "canCreatePage";
   String UPDATE_DOC_VIEWER = "updateDocViewer";
   String DOCID = "docid";
   String WEBSESSION = "webSession";
   String MSG_ERR_TITLE = "msgErrorTitle";
   String MSG_ERR_DETAIL = "msgErrorDetail";
   String PARSE_CONTENT_FILE = "parseContentFile";
   String TAB_MENU = "tabMenu";
   /**
    * The value is usrMenu, an abbreviation the constant name does not share; htmlGen, intl and esc
    * below also do not echo their constant names.
    */
   String USER_MENU = "usrMenu";
   String HTML_GENERATOR = "htmlGen";
   String WIKI_DOCUMENT = "wikiDocument";
   String LOCALIZATION = "intl";
   String EDITOR_LEGEND = "editLegend";
   String EDITOR_TITLE = "editTitle";
   String EDITOR_EDITCOMMENT = "editComment";
   String EDITOR_PREVIEW = "preview";
   String EDITOR_PREVIEWLABEL = "previewLabel";
   String EDITOR_PREVIEWMSG = "previewMsg";
   String ARCHIVECLASSES = "archiveClasses";
   String ARCHIVECLASSES_RIGHTS = "archiveClassesRights";
   String RELEASE_STATUS = "releaseStatus";
   String PUBLISH_RIGHT = "publishRight";
   String HISTORY_TITLE = "historyTitle";
   String HISTORY_VERSION = "historyVersion";
   String HISTORY_DATE = "historyDate";
   String HISTORY_AUTHOR = "historyAuthor";
   String HISTORY_COMMENT = "historyComment";
   String HISTORY_COMP_SUBMIT = "historyCompareSubmit";
   String HISTORY_LIST = "historyList";
   String HISTORY_ACTION_URL = "historyActionUrl";
   String VERSION_DIFFLIST = "versionDiffList";
   String VERSION_TITLE = "versionTitle";
   String VERSION_PAGE1 = "versionPage1";
   String VERSION_PAGE2 = "versionPage2";
   String VERSION_META_VERSION = "versionMetaVersion";
   String VERSION_META_AUTHOR = "versionMetaAuthor";
   String VERSION_META_DATE = "versionMetaDate";
   String USER = "user";
   String EXCEPTION_TITLE = "exceptionTitle";
   String EXCEPTION_DETAILS = "exceptionDetails";
   String EXCEPTION_TRACE = "exceptionTrace";
   String UPLOAD_SUBMIT = "uploadSubmit";
   String UPLOAD_FORM_DESC = "uploadFormDesc";
   String UPLOAD_SOURCE = "uploadSource";
   String UPLOAD_DEST = "uploadDest";
   String UPLOAD_CLASS = "uploadClass";
   String UPLOAD_DESC = "uploadDesc";
   /**
    * These parameter keys put param first in the value, which reverses the word order of the
    * constant names.
    */
   String UPLOAD_PARAM_DESC = "paramUploadDesc";
   String UPLOAD_PARAM_DEST = "paramUploadDest";
   String CATEGORY_TABLE = "categoryTable";
   String CATEGORY_LIST_TITLE = "categoryListTitle";
   String CATEGORY_LIST_INFO = "categoryListInfo";
   String HAS_SUBCATEGORY = "hasSubcategory";
   String SUBCATEGORY_TABLE = "subcategoryTable";
   String SUBCATEGORY_LIST_TITLE = "subcategoryListTitle";
   String SUBCATEGORY_LIST_INFO = "subcategoryListInfo";
   /**
    * The value spells out imageNoHigherResolution in full, while the constant name abbreviates it.
    */
   String IMAGE_NOHIGHER_RES = "imageNoHigherResolution";
   String IMAGE_RESOLUTION = "imageResolution";
   String IMAGE_FILESIZE = "imageFileSize";
   String IMAGE_FILENAME = "imageFileName";
   String IMAGE_CACHEURL = "imageCacheURL";
   String IMAGE_URL = "imageURL";
   String IMAGE_MIMETYPE = "imageMIMEType";
   String IMAGE_HISTORY_LIST = "imageHistoryList";
   String IMAGE_TBL_DATE = "imageTblDate";
   String IMAGE_TBL_DIMENSION = "imageTblDimension";
   String IMAGE_TBL_USER = "imageTblUser";
   String IMAGE_TBL_COMMENT = "imageTblComment";
   String USERPREFERENCES = "userPreferences";
   String FILE_SIZE = "fileSize";
   String FILE_NAME = "fileName";
   /**
    * The value is MIMEType with no file prefix, unlike fileSize and fileName.
    */
   String FILE_MIMETYPE = "MIMEType";
   String FILE_DOWNLOAD = "downloadLink";
   /**
    * Has the same value as HISTORY_LIST, so both constants name one key, and setting either one in
    * a context replaces the value of the other.
    */
   String FILE_HISTORY_LIST = "historyList";
   String OWASP_HELPER = "esc";
}
