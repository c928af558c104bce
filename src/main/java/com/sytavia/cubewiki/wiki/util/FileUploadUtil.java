/*
 * Receives a multipart upload request, writes each non-empty file part to disk in a fresh per-user
 * directory, and wraps it as a WikiFile linked to a wiki document. The upload directory, size
 * limit, extension mode and image types are read from Environment on each call. Form fields are
 * copied into request attributes as they arrive, and the finished list is also stored as the
 * uploaded-files attribute. A rejected file type or a failed directory creation aborts the whole
 * call with a localized exception, even if earlier files in the request have already been written.
 */
package com.sytavia.cubewiki.wiki.util;

import com.sytavia.cube.server.session.objects.WebSession;
import com.sytavia.cubeHelper.client.text.MessageFormat;
import com.sytavia.cubewiki.wiki.Environment;
import com.sytavia.cubewiki.wiki.model.WikiFile;
import com.sytavia.cubewiki.wiki.model.WikiPageInfo;
import com.sytavia.cubewiki.wiki.provider.DoxisUtilities;
import com.sytavia.cubewiki.wiki.session.Session;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FileUploadUtil {
   protected static Logger log = Logger.getLogger("com.sytavia.cubewiki.wiki.util.FileUploadUtil");

   public FileUploadUtil() {
   }

   /**
    * Parses the request into FileItems and spools large parts to temporary files in dir; a request
    * larger than maxsize in total makes the library throw during parsing.
    */
   public static Iterator processMultipartRequest(HttpServletRequest request, String dir, long maxsize) throws Exception {
      DiskFileItemFactory factory = new DiskFileItemFactory();
      factory.setRepository(new File(dir));
      ServletFileUpload sfu = new ServletFileUpload(factory);
      sfu.setHeaderEncoding("UTF-8");
      sfu.setSizeMax(maxsize);
      List<FileItem> items = sfu.parseRequest(request);
      return items.iterator();
   }

   public static List<WikiFile> upload(HttpServletRequest request, WebSession session, String dbTarget) throws Exception {
      String UPLOAD_DIR = Environment.get("file-upload-dir");
      log.debug("UPLOAD_DIR" + UPLOAD_DIR);
      List<WikiFile> uploadedFiles = new LinkedList<WikiFile>();
      File f = new File(UPLOAD_DIR);
      // The base directory is created on demand, and mkdirs returning false is treated as fatal.
      if (!f.exists()) {
         boolean created = f.mkdirs();
         if (!created) {
            FileNotFoundException ex = new FileNotFoundException(session.getLocalization().getLocaleString("upload.error.nodirectory"));
            log.error(ex);
            throw ex;
         }
      }

      // Form fields are set as request attributes in request order, so a docid field must come
      // before the file part to be read for it.
      Iterator items = ServletUtil.processMultipartRequest(request, UPLOAD_DIR, Long.parseLong(Environment.get("file-maxsize")));
      FileItem destinationFileItem = null;
      FileItem categoryFileItem = null;
      FileItem splitterFileItem = null;
      long contentLength = 0L;
      int fileCount = 1;

      while(items.hasNext()) {
         FileItem item = (FileItem)items.next();
         String fieldName = item.getFieldName();
         if (item.isFormField()) {
            String fieldValue = item.getString("UTF-8");
            request.setAttribute(fieldName, fieldValue);
         } else {
            String fileName = item.getName();
            // File inputs left empty arrive with an empty name and are skipped, not rejected, as
            // are names of only spaces.
            if (!StringUtils.isBlank(fileName)) {
               fileName = sanitizeFilename(fileName);
               String fileType = FilenameUtils.getExtension(fileName);
               // The check uses the extension of the sanitized name; e.g. a part named my
               // report.PDF becomes my_report.PDF, with extension PDF.
               if (!isFileTypeAllowed(fileType)) {
                  Exception ex = new Exception(MessageFormat.format(session.getLocalization().getLocaleString("upload.error.filetype"), new Object[]{fileType}));
                  log.error(ex);
                  throw ex;
               }

               // The extension is lower-cased before the test; e.g. with file-imagetypelist set to
               // jpg,png, an extension of PNG becomes png and is found, so the file is flagged as
               // an image.
               boolean isImageType = Environment.get("file-imagetypelist").contains(fileType.toLowerCase());
               String destinationFileName = fileName;
               // Each file gets its own UUID directory, so two uploads with the same name never
               // overwrite each other.
               String destinationDirectory = buildFileSubdirectory(session.getWikiObjects().getWikiSession());
               contentLength = item.getSize();
               File fid = new File(Environment.get("file-upload-dir"), destinationDirectory);
               if (!fid.exists()) {
                  boolean created = fid.mkdirs();
                  if (!created) {
                     Exception ex = new Exception(MessageFormat.format(session.getLocalization().getLocaleString("upload.error.directorycreate"), new Object[]{fid.getAbsolutePath()}));
                     log.error(ex);
                     throw ex;
                  }
               }

               String mimeType = item.getContentType();
               String destinationFilePath = destinationDirectory + "/" + destinationFileName;
               File file = new File(Environment.get("file-upload-dir"), destinationFilePath);
               item.write(file);
               WikiPageInfo pi = new WikiPageInfo(request);
               String topic = pi.getTopic();
               WikiFile uploadFile = new WikiFile(fileName, file.getAbsolutePath(), mimeType, contentLength, fileType, isImageType, null);
               // docid comes from the query parameter when present; otherwise it comes from the
               // form field copied into request attributes earlier in the loop.
               uploadFile.setDocument(DoxisUtilities.getDocumentFromIdOrSearchTerm(session, dbTarget, request.getParameter("docid") != null ? request.getParameter("docid") : (String)request.getAttribute("docid"), topic, "IMAGE", pi.getCustomNamespace()));
               uploadedFiles.add(uploadFile);
            }
         }
      }

      request.setAttribute("uploaded-files", uploadedFiles);
      return uploadedFiles;
   }

   /**
    * E.g. profile main and login user1 give /main/user1/ followed by a random UUID, which is then
    * resolved under the upload directory.
    */
   private static String buildFileSubdirectory(Session session) {
      String wikiId = session.getServer().getProfileName();
      String userId = session.getUser().getLogin();
      String guid = UUID.randomUUID().toString();
      return "/" + wikiId + "/" + userId + "/" + guid;
   }

   /**
    * Strips any client-side path with FilenameUtils.getName, trims the result, and replaces spaces
    * with underscores; e.g. C:\docs\my file.txt becomes my_file.txt.
    */
   private static String sanitizeFilename(String filename) {
      if (StringUtils.isBlank(filename)) {
         return null;
      } else {
         String shortenedFilename = FilenameUtils.getName(filename).trim();
         shortenedFilename = StringUtils.replace(shortenedFilename, " ", "_");
         return shortenedFilename;
      }
   }

   private static boolean isFileTypeAllowed(String fileExtension) {
      // Mode 0 allows all extensions, mode 1 rejects all, mode 2 rejects listed ones, mode 3
      // allows only listed ones, and any other number rejects all; a blank extension passes in
      // modes 2 and 3, and a setting that is not a number throws NumberFormatException.
      int option = Integer.parseInt(Environment.get("file-list-type"));
      if (option == 0) {
         return true;
      } else if (option == 1) {
         return false;
      } else if (StringUtils.isBlank(fileExtension)) {
         return true;
      } else {
         fileExtension = fileExtension.toLowerCase();
         List<String> extensions = retrieveUploadFileList();
         if (option == 2) {
            return !extensions.contains(fileExtension);
         } else {
            return option == 3 ? extensions.contains(fileExtension) : false;
         }
      }
   }

   public static List<String> retrieveUploadFileList() {
      List<String> extensions = new LinkedList<String>();
      int option = Integer.parseInt(Environment.get("file-list-type"));
      String extensionList = "";
      if (option == 2) {
         extensionList = Environment.get("file-blacklist");
      } else if (option == 3) {
         extensionList = Environment.get("file-whitelist");
      }

      // Splits on whitespace, commas and dots and drops blank pieces, so exe, .bat yields exe and
      // bat; in modes other than 2 and 3 the list is empty.
      String[] split = extensionList.split("[\\s,\\.]");

      for(int i = 0; i < split.length; ++i) {
         String ext = split[i];
         if (!StringUtils.isBlank(ext)) {
            extensions.add(ext.toLowerCase());
         }
      }

      return extensions;
   }
}
