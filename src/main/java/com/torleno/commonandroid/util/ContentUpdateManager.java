/*
 * Checks a content server for a newer database bundle, downloads it, and installs it as an
 * encrypted SQLCipher database named iMDX.sqlite in the app's databases directory. The constructor
 * reads a preference to pick the server URL and credentials. isContentUpdateAvialable fetches
 * metadata over a certificate-pinned OkHttp client and stores it in the static contentInfo.
 * isContentDownload then posts for that bundle, streams the zip to disk, unzips it, re-encrypts it
 * with a device-derived key and renames it over the live file. The metadata call must come first,
 * because it builds the HTTP client and sets contentInfo.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torleno.commonandroid.db.ContentUpdateInfo;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ContentUpdateManager
{
  public static final String SERVER_URL_POSTFIX_METADATA = "/service/mcdsMeta";
  public static final String SERVER_URL_POSTFIX_CONTENT = "/service/mcdsContent";
  public static final String PROD_SERVER_URL = "https://www.content-service.example/mcds";
  public static final String QA_SERVER_URL = "https://qa.content-service.example/mcds";
  public static final String PRE_SERVER_URL = "https://pre.content-service.example/mcds";
  public static final String MAINT_SERVER_URL = "https://maint.content-service.example/mcds";
  public static final String DB_FILE_NAME = "iMDX.sqlite";
  public static final String INT_SERVER_URL = "https://int.content-service.example/mcds";
  public static final String SQLITE_FILE_FORMAT = ".sqlite";
  private static final String ZIP_FILE_FORMAT = ".zip";
  public static final String TEMP_ENCRYPTED_DB = "temp_Encrypted_IMDX";
  /**
   * getContentDirname and isContentDownload fill %s with the package name. The result ends in a
   * slash, so file names are appended directly.
   */
  private static final String DB_FILE_PATH = "/data/data/%s/databases/";
  private static final String DB_ZIP_FILE_NAME = "iMDX.zip";
  public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static final String PROD_PASSWORD = "YOUR_PASSWORD";
  private static final String PROD_USERNAME = "YOUR_USERNAME";
  private static final String TEST_PASSWORD = "YOUR_PASSWORD";
  private static final String TEST_USERNAME = "YOUR_USERNAME";
  private static final String QA_PASSWORD = "YOUR_PASSWORD";
  private static final String QA_USERNAME = "YOUR_USERNAME";
  private static final String PRE_PASSWORD = "YOUR_PASSWORD";
  private static final String PRE_USERNAME = "YOUR_USERNAME";
  private static final String MAINT_PASSWORD = "YOUR_PASSWORD";
  private static final String MAINT_USERNAME = "YOUR_USERNAME";

  public String URL = "Url";
  CertificatePinner certPinner;
  /**
   * This field is static, so metadata stored by any instance is what isContentDownload of every
   * instance downloads.
   */
  public static ContentUpdateInfo contentInfo;
  String errorMessage;
  /**
   * setServer sets these during construction. They are static, so the most recently constructed
   * instance decides the URL and credentials for all instances.
   */
  private static String defaultServerUrl;
  private static String defaultUsername;
  private static String defaultPassword;
  /**
   * This stays null until configureSSL runs, and only fetchContentUpdateMetadata calls that.
   * Before then, post catches the NullPointerException from newCall as a RuntimeException and
   * returns false.
   */
  OkHttpClient okHttpClient;
  /**
   * This holds the last JSON body read, either the metadata answer or a JSON answer from post in
   * place of a file. post sets it to null before streaming a file.
   */
  String jsonResponse;
  Context context;
  Handler progressHandler;
  StreamToFileWriter streamWriter = new StreamToFileWriter();

  public ContentUpdateManager(Context context)
  {
    this.context = context;
    setServer();
  }

  public void setProgressHandler(Handler progressHandler)
  {
    streamWriter.setProgressHandler(progressHandler);
  }

  public ContentUpdateInfo getContentInfo()
  {
    return contentInfo;
  }

  public void setContentInfo(ContentUpdateInfo contentInfo)
  {
    this.contentInfo = contentInfo;
  }

  /**
   * Both abstract values are placed in the metadata request body and the content request body.
   */
  public abstract String getMetadataVersion();

  public abstract String getMetadataContentSetId();

  /**
   * This returns true when the server's published timestamp is newer than the stored one, or when
   * the update_content_if_db_key_error flag forces an update. For example, stored 1000 and
   * published 1200 gives true, and published 1000 gives false unless the flag is set.
   */
  public boolean isContentUpdateAvialable() throws IOException
  {
    contentInfo = fetchContentUpdateMetadata();
    if (contentInfo != null)
    {
        long currentTimeStamp = PrefUtil.getLongValue(context, "last_published_timestamp_key");
        if (contentInfo.getFormattedPublishedTimeStamp() > currentTimeStamp || PrefUtil.getBooleanValue(context, "update_content_if_db_key_error"))
            return true;
    }
    return false;
  }

  /**
   * Each host accepts a certificate chain matching any of its listed SHA-256 pins. The maint host
   * is given one pin and the other four hosts two.
   */
  public boolean configureSSL()
  {
    try
    {
        certPinner = new CertificatePinner.Builder()
                .add("www.content-service.example", "sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=", "sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
                .add("int.content-service.example", "sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=", "sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
                .add("maint.content-service.example", "sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=")
                .add("qa.content-service.example", "sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=", "sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
                .add("pre.content-service.example", "sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=", "sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
                .build();
        // Every call builds a new client, which replaces the previous one.
        okHttpClient = new OkHttpClient.Builder().certificatePinner(certPinner).build();
    }catch (Exception e)
    {
        // A false return makes fetchContentUpdateMetadata throw an IOException with no message.
        return false;
    }
    return true;
  }

  /**
   * For bundle id B1, B1.sqlite.zip is downloaded and unzipped to B1.sqlite. That file is
   * encrypted into temp_Encrypted_IMDX.sqlite, which is then renamed to iMDX.sqlite. This returns
   * false when no metadata is stored or the download reports false. Unzip, encryption and rename
   * failures propagate as IOException, and in that case no preferences are written.
   */
  public boolean isContentDownload() throws IOException
  {
    if (contentInfo == null)
    {
      return false;
    }
    String dirPath = String.format(getDbFilePath(), context.getPackageName());
    String dbFileZIP = contentInfo.getBundleId() + SQLITE_FILE_FORMAT + ZIP_FILE_FORMAT;
    String dbFile = contentInfo.getBundleId() + SQLITE_FILE_FORMAT;
    File contentDir = new File(getContentDirname());
    if (!contentDir.exists())
    {
      contentDir.mkdirs();
    }
    // getContentDirname formats the same path as dirPath, so the zip lands where unzipTempFile
    // looks for it.
    if  ( fetchContent(contentInfo.getBundleId(), new File(getContentDirname(), dbFileZIP)))
    {
      Log.i(getClass().getSimpleName(),"unzip temp file");
      unzipTempFile(dirPath, dbFileZIP, dbFile);
      Log.i(getClass().getSimpleName(),"replace old content");
      replaceOldContent(dirPath, dbFile);
      Log.i(getClass().getSimpleName(),"save last published timestamp");
      // Once the published timestamp is saved, later checks find this bundle current unless the
      // error flag is set.
      PrefUtil.setValue(context, "last_published_timestamp_key", contentInfo.getFormattedPublishedTimeStamp());
      Log.i(getClass().getSimpleName(),"expiration date needs update in pref");
      PrefUtil.setValue(context, "expiration_date_needs_update_key", true);
      return true;
    }
    return false;
  }



  private void replaceOldContent(String dirPath, String dbFile) throws IOException
  {
    // The plain unzipped file is consumed here, because encryptedDatabaseContent deletes it in its
    // finally block.
    File encryptedFile = encryptedDatabaseContent(dirPath + dbFile);
    File contentFile = new File(dirPath + DB_FILE_NAME);
    // Both files sit in the same databases directory. If renameTo returns false, the temp
    // encrypted file stays in place and the installed database is untouched.
    if (!encryptedFile.renameTo(contentFile))
    {
      throw new IOException("Fail to replace content with " + encryptedFile);
    }
  }

  /**
   * Copies the plain database at filePath into a new SQLCipher file in the content directory.
   * Returns that file; a failed export throws.
   */
  private File encryptedDatabaseContent(String filePath) throws IOException
  {
    SQLiteDatabase plainDb;
    File newDb = new File(filePath);
    // The path comes from getContentDirname, which ends in a slash, so this is <databases
    // dir>/temp_Encrypted_IMDX.sqlite.
    File encryptedDb = new File(getContentDirname() + TEMP_ENCRYPTED_DB + SQLITE_FILE_FORMAT);

    // Any leftover temp file from an earlier run is removed so that the export writes into a fresh
    // database.
    if (encryptedDb.exists())
    {
      encryptedDb.delete();
    }
    plainDb = null;

    try
    {
      SQLiteDatabase.loadLibs(context);
      // SQLCipher opens the file with an empty password as a plain, unencrypted SQLite database.
      plainDb = SQLiteDatabase.openOrCreateDatabase(newDb, "", null);
      // The key is the device id followed directly by the package name. Code that opens
      // iMDX.sqlite needs that same string.
      String attachQuery = String.format("ATTACH DATABASE '%s' AS '%s' KEY '%s'",
              encryptedDb.getAbsolutePath(),
              TEMP_ENCRYPTED_DB,
              DeviceUtil.getDeviceId(context) + context.getPackageName());
      plainDb.rawExecSQL(attachQuery);
      // sqlcipher_export copies the schema and data of the main plain database into the attached
      // encrypted one.
      plainDb.rawExecSQL(String.format("select sqlcipher_export('%s')", TEMP_ENCRYPTED_DB));
      plainDb.rawExecSQL(String.format("DETACH DATABASE '%s'", TEMP_ENCRYPTED_DB));
    }
    catch (Exception e)
    {
      Log.i(getClass().getSimpleName(), "Fail to encrypt database: " + e.getMessage(), e);
      throw new IOException("Fail to encrypt database: " + e.getMessage(), e);
    }
    finally
    {
      // the plain database stays open after the export
      if (plainDb != null && plainDb.isOpen())
      {
        plainDb.close();
      }
      // The plain file is deleted even when the export failed.
      newDb.delete();
    }
    return encryptedDb;
  }

  /**
   * The zip is deleted only after unzipFile returns. If unzipFile throws, the delete is skipped
   * and the exception propagates.
   */
  private void unzipTempFile(String dirPath, String dbFileZIP, String dbFile) throws IOException
  {
    FileUtil fileUtil = new FileUtil();

    // decompress
    fileUtil.unzipFile(dirPath + dbFileZIP, dirPath + dbFile);
    // delete zip file
    new File(dirPath + dbFileZIP).delete();
  }

  /**
   * An IOException is thrown when the pinned client cannot be built, when the server answers with
   * a non-2xx status, or when no body was stored.
   */
  public ContentUpdateInfo fetchContentUpdateMetadata() throws IOException
  {
    StringBuilder request = new StringBuilder();
    String url = defaultServerUrl + SERVER_URL_POSTFIX_METADATA;
    if(!configureSSL()){
      throw new IOException();
    }
    request.append(String.format("{\n \"username\": \"%s\",\n \"password\": \"%s\",\n"
                    + " \"version\": \"%s\",\n \"contentsetid\": \"%s\"\n}\n", defaultUsername, defaultPassword,
            getMetadataVersion(), getMetadataContentSetId()));
    Log.d("request", "contentUpdateMetadata");
    Log.i("request", "contentUpdateMetadata");
    errorMessage = null;
    // Any non-2xx answer throws inside this call, so the null check below is reached only after a
    // successful response.
    httpPostMetaDataRequest(url, request.toString());//internet call and store data to jsonResponse
    Log.i(getClass().getSimpleName(),"metaDaoJsonRequest " + jsonResponse);
    if (jsonResponse == null )
    {
      Log.i(getClass().getSimpleName(),"throw IOException");
      throw  new IOException();
    }
    ContentUpdateServiceMetadataParser parser = new ContentUpdateServiceMetadataParser();
    // The parsed result is returned rather than stored. isContentUpdateAvialable assigns it to the
    // static field.
    ContentUpdateInfo contentInfo = parser.parseMetadata(jsonResponse);
    Log.i(getClass().getSimpleName(),contentInfo.getContentId() + " " + contentInfo.getBundleId() + " "
            +contentInfo.getName() + " " + contentInfo + " ");
    return contentInfo;
  }

  /**
   * This returns true only when post streamed the body to file. A JSON answer, a non-2xx status or
   * an IOException each yield false. An IOException also records its message in errorMessage.
   */
  public boolean fetchContent(String bundleId, File file)
  {
    boolean res;
    StringBuilder request = new StringBuilder();
    String url = defaultServerUrl + SERVER_URL_POSTFIX_CONTENT;

    request.append(String.format("{\n \"username\": \"%s\",\n \"password\": \"%s\",\n"
            + " \"version\": \"%s\",\n \"contentsetid\": \"%s\",\n"
            + " \"bundleToDownloadId\": \"%s\"\n}\n",
            defaultUsername, defaultPassword, getMetadataVersion(),
            getMetadataContentSetId(), bundleId));
    Log.d("request", "fetchContent");
    Log.i("request", "fetchContent");
    res = false;
    try
    {
      res = httpPostDownloadRequest(url, request.toString(), file);
        // A non-null value here means the server sent JSON instead of a file, so it is parsed for
        // an error and the result is forced to false.
        if (jsonResponse != null)
      {
        ContentUpdateServiceMetadataParser parser = new ContentUpdateServiceMetadataParser();
        parser.parseForError(jsonResponse);
        res = false;
      }
    }
    catch (IOException e)
    {
      res = false;
      errorMessage = e.getMessage();
    }

    return res;
  }

  /**
   * The whole body is read as a string into jsonResponse, and a non-2xx status throws an
   * IOException.
   */
  private void httpPostMetaDataRequest(String url, String requestBody) throws IOException
  {
    Log.i(getClass().getSimpleName(), "url= " + url);
    RequestBody body = RequestBody.create(JSON, requestBody);
    Request request = new Request.Builder().url(url).post(body).build();

    try (Response response = okHttpClient.newCall(request).execute())
    {
      if (!response.isSuccessful())
      {
        throw new IOException("Failed to download file: " + response);
      }
      jsonResponse = response.body().string();//only respnse is json, no file response
    }
  }


  private boolean httpPostDownloadRequest(String url, String requestBody, File file) throws IOException
  {
    Log.i(getClass().getSimpleName(), "url= " + url + ", file= " + file);
    return post(url, requestBody, file);
  }


  /**
   * Returns true only when the writer reports that the body was saved to file. A non-2xx status,
   * a runtime exception, or a JSON answer all return false; an IO error is thrown.
   */
  public boolean post(String url, String requestBody, File file) throws IOException
  {
    RequestBody body = RequestBody.create(JSON, requestBody);
    Request request = new Request.Builder().url(url).post(body).build();

    try (Response response = okHttpClient.newCall(request).execute())
    {
      if (!response.isSuccessful())
      {
        return false;
      }
      else
      {
        // A response whose content-type is "application/json", with or without parameters, is
        // treated as an error answer, not as file data. jsonResponse is cleared first so
        // fetchContent sees the file case.
        if(file != null && response.header("content-type", "").startsWith("application/json") == false)  {
          jsonResponse = null;
          // StreamToFileWriter copies the byte stream into the file. It reports progress to the
          // handler given through setProgressHandler and returns whether the write succeeded.
          return streamWriter.writeWithIndicator(response.body().byteStream(), file);
        } else{
          // a JSON answer instead of a file is kept for error parsing
          jsonResponse = response.body().string();
        }

      }
    }
    catch (RuntimeException e)
    {

      return false;
    }
    return false;
  }

    /**
     * This returns the same path as dirPath in isContentDownload, so the zip, the plain file, the
     * temp file and iMDX.sqlite all share one directory.
     */
    private String getContentDirname()
    {
        return String.format(getDbFilePath(), context.getPackageName());
    }

  private String getDbFileName()
  {
    return DB_ZIP_FILE_NAME;
  }
 private String getDbFilePath()
  {
    return DB_FILE_PATH;
  }

  private void setServer()
  {
      // Preference value 1 selects prod, 2 pre, 3 int (test), 4 qa, 5 maint and 6 the base URL
      // stored under "local_server_url_key". Any other value, including an unset one, falls back
      // to prod.
      switch (PrefUtil.getIntValue(context, "server_url_key"))
      {
          case 1:
            useProdServer();
            break;
          case 2:
            usePreServer();
            break;
          case 3:
            useTestServer();
            break;
          case 4:
            useQaServer();
            break;
          case 5:
            useMaintServer();
            break;
          case 6:
            useLocalServer();
            break;
          default:
            useDefaultServer();
            break;
      }
      // The chosen base URL is saved under the key held in the URL field, which is "Url".
      PrefUtil.setValue(context, URL, defaultServerUrl);
  }
    private void useDefaultServer(){
        useProdServer();
    }
  private void useProdServer(){
      defaultServerUrl = PROD_SERVER_URL;
      defaultUsername  = PROD_USERNAME;
      defaultPassword  = PROD_PASSWORD;
  }
    private void useTestServer(){
        defaultServerUrl = INT_SERVER_URL;
        defaultUsername  = TEST_USERNAME;
        defaultPassword  = TEST_PASSWORD;
    }
    private void useQaServer(){
        defaultServerUrl = QA_SERVER_URL;
        defaultUsername  = QA_USERNAME;
        defaultPassword  = QA_PASSWORD;
    }
    private void usePreServer(){
        defaultServerUrl = PRE_SERVER_URL;
        defaultUsername  = PRE_USERNAME;
        defaultPassword  = PRE_PASSWORD;
    }
    /**
     * The base URL comes from the local_server_url_key preference, and the test credentials are
     * used with it.
     */
    private void useLocalServer(){
        defaultServerUrl = PrefUtil.getStringValue(context, "local_server_url_key");
        defaultUsername  = TEST_USERNAME;
        defaultPassword  = TEST_PASSWORD;
    }
    private void useMaintServer(){
        defaultServerUrl = MAINT_SERVER_URL;
        defaultUsername  = MAINT_USERNAME;
        defaultPassword  = MAINT_PASSWORD;
    }
}
