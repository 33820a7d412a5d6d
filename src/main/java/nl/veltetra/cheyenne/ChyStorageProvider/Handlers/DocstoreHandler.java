/*
 * Serves stored files by storage id. init reads the type, id and size limits from the settings and
 * looks up a JDBC pool. read splits the id into a directory and a file name, asks a lazily chosen
 * Storage backend for that file, and, when a per-docstore configuration flag is true, replaces the
 * file's name with a title fetched from gen_document over a pooled connection. init must run
 * before read, because read depends on the docstore id, type and pool that init sets.
 */
package nl.veltetra.cheyenne.ChyStorageProvider.Handlers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import nl.veltetra.cheyenne.ChyStorageProvider.Docstore.Storage;
import nl.veltetra.cheyenne.ChyStorageProvider.Docstore.StorageFilesystem;
import nl.veltetra.cheyenne.ChyStorageProvider.FileContainer;
import nl.veltetra.cheyenne.ChyStorageProvider.FilesContainer;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.Properties;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class DocstoreHandler
  implements StorageHandler {

  private static final long  serialVersionUID     = 1L;

  public static final String SOURCECODE_VERSION    = "$Revision: 1.2 $";

  private static Logger      log4j                = Log4jUtil.createLogger();

  private Properties         iSettings            = null;
  private String             iType                = null;
  /**
   * Defaults to 50 * 1024 = 51200 and stays at that value unless init parses a "maxfilesize"
   * setting.
   */
  private long               iMaxFileSize         = 50 * 1024;
  /**
   * Defaults to 4 * 1024 = 4096 and stays at that value unless init parses a "maxmemsize" setting.
   */
  private long               iMaxMemSize          = 4 * 1024;
  private String             docstoreId;

  /**
   * Created on the first call to getStorage and reused on every call after that.
   */
  private Storage            iStorage             = null;

  private String             iJdbcPool            = null;
  private JdbcConnectionPool iJdbcConnectionPool    = null;

  /**
   * Looks up a document's title by its name, which read builds as "type:storageId".
   */
  private static final String gendocumentQuery = "SELECT title from gen_document WHERE name = ?";

  public DocstoreHandler() {
    super();
  }

  @Override
  public void init( final Properties pSettings) {
    log4j.info( "DocstoreHandler init");
    iSettings = pSettings;
    log4j.info( "Settings" + iSettings);
    iType = iSettings.getProperty( "type");
    docstoreId = iSettings.getProperty( "id");
    try {
      // Long.parseLong throws NumberFormatException on null, so a missing or non-numeric setting
      // leaves the default in place.
      iMaxFileSize = Long.parseLong( iSettings.getProperty( "maxfilesize"));
    }
    catch( NumberFormatException e) {
    }
    try {
      iMaxMemSize = Long.parseLong( iSettings.getProperty( "maxmemsize"));
    }
    catch( NumberFormatException e) {
    }
    // Get the DefaultJdbcConnection Pool name from the ConfigurationProperties.
    iJdbcPool = ConfigurationProperties.get().get( "defaultJdbcConnectionName");
    if ( log4j.isDebugEnabled()) {
      log4j.debug( "JdbcPool=" + iJdbcPool);
    }
    // The pool is resolved once here; getConnection and returnConnection use it for every later
    // lookup.
    iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool( iJdbcPool );
  }

  @Override
  public FileContainer create( final InputStream pInput, final String pName, final String pContentType) {
    return null;
  }

  @Override
  public FileContainer read( final String pStorageId) {
    log4j.info( "read called pStorageId:" + pStorageId);
    try {
      FilesContainer lFilesContainer =
          createFilesContainer( pStorageId, null);
      // getStorage sits outside the inner catch, so an unknown storage type throws out of read
      // instead of returning null.
      Storage lStorage = getStorage();
      FilesContainer lFilesContainerResult = null;
      try {
        if ( log4j.isDebugEnabled() ) {
          log4j.debug( "Handing over to storage.select" );
        }
        lFilesContainerResult =
            lStorage.select( lFilesContainer);
        if (log4j.isDebugEnabled() ) {
          log4j.debug( "Back from storage..." );
        }
      }
      catch( Throwable t ) {
        log4j.error( ExceptionUtil.describe( t));
        return ( null);
      }
      // A file is returned only when the backend yields exactly one entry and that entry has
      // content; in every other case read falls through to null.
      if ( ( lFilesContainerResult.files.size() == 1 ) &&
           ( ( lFilesContainerResult.files.get( 0).getInputStream() != null ) ) ) {
        FileContainer fileContainer = lFilesContainerResult.files.get( 0);
        if (Boolean.parseBoolean(ConfigurationProperties.get().get2(this, this.docstoreId+".obfuscateFilename")))  {
          Connection conn = getConnection();
          // With type "doc" and storage id "a/b.pdf", the lookup key is "doc:a/b.pdf".
          Object parameters[] = {this.iType + ":" + pStorageId} ;
          try {
            String result = (String) JdbcUtil.selectOneRowOneField(conn, gendocumentQuery, parameters);
            fileContainer.setName(result);
          }
          catch ( SQLException e ) {
            // On a SQL error the backend's file name is kept, and the connection is still returned
            // on the next line.
            log4j.error("SQL error updating gen_document",e);
          }
          returnConnection( conn );
        }
        return ( fileContainer);
      }
    }
    catch ( IOException e ) {
      log4j.error( ExceptionUtil.describe( e ) );
      return ( null);
    }
    log4j.info( "read returns" );
    return ( null);
  }

  /**
   * Builds the query passed to Storage.select: for "docs/a/report.pdf" the directory is "docs/a/"
   * and there is one entry named "report.pdf". An id ending in "/" gives only a directory with no
   * entries.
   */
  private FilesContainer createFilesContainer( final String pStorageId, final List<File> fileItems) throws IOException {
    // Trimming comes first, so trailing spaces cannot hide a final "/".
    String lFilePath = pStorageId.trim();
    String lDirName = null;
    String lFileName = null;

    if ( lFilePath.endsWith("/") ) {
      lDirName = lFilePath;
    } else {
      lDirName = extractDirName( lFilePath );
      lFileName = extractFileName(lFilePath);
    }
    FilesContainer lFilesContainer = new FilesContainer();
    lFilesContainer.dirName = lDirName;

    if ((lFileName != null) && (lFilesContainer.files.size() == 0)){
      FileContainer lFileContainer = new FileContainer();
      lFileContainer.setName(lFileName);
      lFilesContainer.files.add( lFileContainer );
    }
    return ( lFilesContainer );
  }

  private String extractDirName( final String filePath ) {
    // Keeps everything up to and including the last "/". An id with no "/" gives lastIndexOf -1,
    // so the directory is "".
    return( filePath.substring( 0, filePath.lastIndexOf( "/" ) + 1 ) );
  }

  private String extractFileName( final String filePath ) {
    // Keeps everything after the last "/". An id with no "/" becomes the whole file name.
    return( filePath.substring( filePath.lastIndexOf( "/" ) + 1 ) ) ;
  }

  private Storage getStorage() {
    if ( iStorage == null ) {
      // The backend kind is read from the "<docstoreId>.type" configuration key.
      String lStorageType = ConfigurationProperties.get().get2(this, docstoreId + ".type");
      if ( log4j.isDebugEnabled() ) {
        log4j.debug("storage '" + docstoreId + "' type=" + lStorageType);
      }
      // "FileSystem" is the only accepted value. Any other value, including a missing one, throws
      // IllegalStateException.
      if ( "FileSystem".equals(lStorageType))  {
        iStorage = new StorageFilesystem(docstoreId);
      } else {
        throw new IllegalStateException("Unknown storagetype: " + lStorageType +" for "+docstoreId);
      }
    }
    return iStorage;
  }

  @Override
  public long getMaxFileSize() {
    return ( iMaxFileSize);
  }

  @Override
  public long getMaxMemSize() {
    return ( iMaxMemSize);
  }

// Gets a connection from the connection pool.
  private Connection getConnection( ) {
    log4j.info( "StorageProvider.getConnection called");
    Connection lConn = null;
    if ( log4j.isDebugEnabled()) {
      log4j.debug( "Borrowing connection from pool");
    }
    // The caller must pass this connection to returnConnection so the pool gets it back.
    lConn = iJdbcConnectionPool.borrowConnection();

    log4j.info( "StorageProvider.getConnection returns, value=" + lConn);
    return ( lConn );
  }

  // Returns connection back to the connection pool
  private void returnConnection( final Connection lConn ) {
    log4j.info( "StorageProvider.returnConnection called, conn=" + lConn);
    // A null connection is skipped, so no null is ever handed back to the pool.
    if ( lConn != null ) {
      if ( log4j.isDebugEnabled()) {
        log4j.debug("Returning connection from pool" );
      }
      iJdbcConnectionPool.returnConnection( lConn );
    }
  }
}
