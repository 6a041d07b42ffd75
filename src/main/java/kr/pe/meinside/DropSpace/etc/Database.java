package kr.pe.meinside.DropSpace.etc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.andlib.helpers.Logger;

/**
 * 데이터베이스 wrapper
 * 
 * 지금은 sqlite3 만 지원
 *
 */
public class Database {
	
	public static final String LOCK_FILENAME = "dropspace-synclock";
	public static final String LOCK_FILEPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+LOCK_FILENAME ;
	
	public static final String APP_DIR_NAME = "DropSpace";
	public static final String READWRITE_DB_FILENAME = "db.sqlite";
	public static final String BACKUP_DB_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separator + APP_DIR_NAME;
	public static final String BACKUP_DB_FILEPATH = BACKUP_DB_DIR + File.separator + READWRITE_DB_FILENAME;
	
	/**
	 * Both paths are static and are rewritten by every constructor, so they stay null until the
	 * first Database is built. Backup and restore read them too.
	 */
	public static String DB_DIR = null; 
	public static String DB_FILEPATH = null; 

	private SQLiteDatabase readWriteDatabase = null;  // read & query database
	
	/**
	 * The paths must be set before openDatabase(), which reads DB_DIR and DB_FILEPATH.
	 */
	public Database(Context appContext){
		DB_DIR = appContext.getFilesDir().getAbsolutePath() + File.separator + "db";
		DB_FILEPATH = DB_DIR + File.separator + READWRITE_DB_FILENAME; 
		
		openDatabase();
	}
	
	/**
	 * 
	 * 데이터베이스 오픈하기
	 * 
	 */
	private synchronized void openDatabase(){
		// Each statement uses "if not exists", so running this again on an existing file, as
		// restoreDatabase does, leaves the schema as it is. Any exception is logged and rethrown,
		// so no caller goes on with a null or half-made handle.
		try{
			//sync_list2 database 생성 => local_path, remote_path 가 동시에 unique 한 경우는 없을 것으로 생각함
			
			int flags = SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS;

			// The open call can create the file but needs its parent directory to exist already.
			new File(DB_DIR).mkdirs();
			
			readWriteDatabase = SQLiteDatabase.openDatabase(DB_FILEPATH, null, flags);  //read & write
			
			// local_path is unique, so a second insert for the same path returns -1 and
			// addToSyncList reports false. revision stays null until updateRevision sets it.
			readWriteDatabase.execSQL("create table if not exists sync_list2"+
					"(_id integer primary key autoincrement,"+
					"local_path text unique not null,"+
					"remote_path not null,"+
					"revision text default null)");
			
			readWriteDatabase.execSQL("create index if not exists idx_sync_list2_local_path on sync_list2(local_path)");
			readWriteDatabase.execSQL("create index if not exists idx_sync_list2_remote_path on sync_list2(remote_path)");
			readWriteDatabase.execSQL("create index if not exists idx_sync_list2_revision on sync_list2(revision)");
			
			
			//sync_timestamps
			//remote_path 는 현재 따로 저장하지 않아도 될 것 같음
			readWriteDatabase.execSQL("create table if not exists sync_timestamps"+
					"(_id integer primary key autoincrement,"+
					"local_path text unique not null,"+
					"timestamp integer default 0)");
			readWriteDatabase.execSQL("create index if not exists idx_sync_timestamps_local_path on sync_timestamps(local_path)");
			
			//last_sync_logs
			readWriteDatabase.execSQL("create table if not exists last_sync_logs"+
					"(_id integer primary key autoincrement,"+
					"local_path text not null,"+
					"remote_path text not null,"+
					"result text not null,"+
					"result_code integer not null,"+
					"timestamp integer default 0)");
			
			//ignored_file_list
			readWriteDatabase.execSQL("create table if not exists ignored_file_list"+
					"(_id integer primary key autoincrement,"+
					"local_path text unique not null)");
			readWriteDatabase.execSQL("create index if not exists idx_ignored_file_list_local_path on ignored_file_list(local_path)");
			
			//scheduled_list
			readWriteDatabase.execSQL("create table if not exists scheduled_list" +
					"(_id integer primary key autoincrement," +
					"is_on integer not null," +
					"dow integer not null," +
					"hour integer not null," +
					"minute integer not null)"
					);
		}
		catch(Exception e){
			Logger.e(e.toString());
			throw new SQLiteException(e.toString(), e);
		}
	}
	
	/**
	 * 데이터베이스 백업
	 * 
	 * @return
	 */
	public synchronized boolean backupDatabase(){
		boolean success = false;
		try{
			// The backup directory on external storage may not exist yet; mkdirs does nothing if
			// it does.
			new File(BACKUP_DB_DIR).mkdirs();
			
			// Copies the file while the database is still open. Any exception makes the method
			// return false.
			copyFile(DB_FILEPATH, BACKUP_DB_FILEPATH);
			
			success = true;
		}
		catch(Exception e){
			Logger.e(e.toString());
			success = false;
		}
		return success;
	}
	
	/**
	 * 데이터베이스 복원
	 * 
	 * @return
	 */
	public synchronized boolean restoreDatabase(){
		boolean success = false;
		
		// With no backup file, nothing is touched and false is returned.
		if(new File(BACKUP_DB_FILEPATH).exists()){
			try{
				if(readWriteDatabase != null){
					// The handle is closed before its file is overwritten and reopened afterwards,
					// also when the copy throws. A failed copy or reopen returns false.
					readWriteDatabase.close();
					readWriteDatabase = null;
				}
				
				try{
					copyFile(BACKUP_DB_FILEPATH, DB_FILEPATH);
				}
				finally{
					openDatabase();
				}
				
				success = true;
			}
			catch(Exception e){
				Logger.e(e.toString());
			}
		}
		return success;
	}
	
	/**
	 * clear last sync logs
	 * 
	 * @return
	 */
	public synchronized boolean clearLastSyncLogs(){
		// The where clause "1" matches every row. delete returns a count of zero or more, so this
		// is true unless it throws.
		return readWriteDatabase.delete("last_sync_logs", "1", new String[0]) >= 0;
	}
	
	/**
	 * add to sync logs
	 *   
	 * @param localFilePath
	 * @param remoteFilePath
	 * @param log
	 * @param resultCode
	 * @return
	 */
	public synchronized boolean addToSyncLogs(String localFilePath, String remoteFilePath, String log, int resultCode){
		ContentValues params = new ContentValues();
		
		// The path columns are not null, so a missing path is stored as "N/A".
		params.put("local_path", (localFilePath == null)? "N/A" : localFilePath);
		params.put("remote_path", (remoteFilePath ==null)? "N/A" : remoteFilePath);
		params.put("result",  log);
		params.put("result_code", resultCode);
		// Milliseconds since the epoch.
		params.put("timestamp", System.currentTimeMillis());
		
		return -1L != readWriteDatabase.insert("last_sync_logs", null, params);
	}
	
	/**
	 * logs 가져오기
	 * 
	 * @return
	 */
	public synchronized ArrayList<LogEntry> getSyncLogs(){
		ArrayList<LogEntry> list = new ArrayList<LogEntry>();
		// Distinct rows from the whole table, in _id order, which is insertion order. Rows
		// identical in all five columns collapse into one.
		Cursor cursor = 
				readWriteDatabase.query(true, "last_sync_logs",  //table
										new String[]{  //columns
											"local_path",
											"remote_path",
											"result",
											"result_code",
											"timestamp"
										},
										null, //selections
										null, //selection args
										null, //group by
										null, //having
										"_id",  //order by
										null  //limit (null: no limit)
										);
		while(cursor.moveToNext()){
			list.add(
					new LogEntry(
							cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getInt(3),
							cursor.getLong(4)						
							)
					);
		}
		cursor.close();
		
		return list;
	}
	
	/**
	 * sync_list, timestamps, ignored file list clear 하기
	 */
	public synchronized boolean clearSyncList(){
		// Each delete runs on its own, with no transaction around them. If one throws, the tables
		// cleared before it stay cleared.
		return 
				readWriteDatabase.delete("sync_list2", "1", new String[0]) >= 0 &&
				readWriteDatabase.delete("sync_timestamps", "1", new String[0]) >= 0 &&
				readWriteDatabase.delete("ignored_file_list", "1", new String[0]) >= 0;
	}
	
	/**
	 * add to sync list
	 * 
	 * @param localFilePath
	 * @param remoteFilePath
	 * @return insert 가 성공하면 true, 실패하면 false (이미 존재하는 데이터라든가...) 
	 */
	public synchronized boolean addToSyncList(String localFilePath, String remoteFilePath){
		ContentValues params = new ContentValues();
		params.put("local_path", localFilePath);
		params.put("remote_path", remoteFilePath);
		
		// Returns false when local_path already exists (unique) or is null (not null).
		return -1L != readWriteDatabase.insert("sync_list2", null, params);
	}

	/**
	 * get sync list for local path
	 * 
	 * @param localFilePath
	 */
	public synchronized SyncListEntry getSyncListEntry(String localFilePath){
		SyncListEntry entry = null;
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_list2", //table
										new String[]{"local_path", "remote_path", "revision"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										"1"  //limit
								);
		if(cursor.moveToNext()){
			entry = new SyncListEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2));
		}
		cursor.close();
		
		return entry;
	}
	
	/**
	 * get revision for local path
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized String getRevision(String localFilePath){
		// Returns null both when no row exists and when the row's revision is null.
		String revision = null;
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_list2", //table
										new String[]{"revision"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										null  //limit
								);
		if(cursor.moveToNext()){
			revision = cursor.getString(0);
		}
		cursor.close();
		
		return revision;
	}

	/**
	 * update revision for local path
	 * @param localFilePath
	 * @param revision
	 * @return
	 */
	public synchronized boolean updateRevision(String localFilePath, String revision){
		ContentValues params = new ContentValues();
		params.put("revision", revision);
		
		// True only if a row for this path already exists; no row is created.
		return 0 < readWriteDatabase.update("sync_list2", params, "local_path = ?", new String[]{localFilePath});
	}

	/**
	 * remove from sync list (in case of directory, delete all files in it)
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized boolean removeFromSyncList(String localFilePath){
		// Exact-path rows go first. For a directory, rows of everything under it follow, found by
		// prefix match. Always returns true.
		readWriteDatabase.delete("sync_list2", "local_path = ?", new String[]{localFilePath});
		Logger.v("deleted: "+localFilePath+" from sync_list2");
		
		readWriteDatabase.delete("sync_timestamps", "local_path = ?", new String[]{localFilePath});
		Logger.v("deleted: "+localFilePath+" from sync_timestamps");
		
		// isDirectory reads the current file system, so a path that no longer exists takes the
		// file branch.
		if(new File(localFilePath).isDirectory()){
			int numDeleted = readWriteDatabase.delete("sync_list2",
							localPathUnder(localFilePath),
							new String[0]
						);
			Logger.v("deleted " + numDeleted + " sub files/directories of " + localFilePath + " from sync_list2");
			
			numDeleted = readWriteDatabase.delete("sync_timestamps",
					localPathUnder(localFilePath),
					new String[0]
				);
			Logger.v("deleted " + numDeleted + " sub files/directories of " + localFilePath + "from sync_timestamps");
			
			// Only rows under the directory are removed here; an ignore row for the directory
			// itself is kept.
			numDeleted = readWriteDatabase.delete("ignored_file_list",
					localPathUnder(localFilePath),
					new String[0]
				);
			Logger.v("deleted " + numDeleted + " sub files/directories of " + localFilePath + "from ignored_flie_list");
		}
		else{
			readWriteDatabase.delete("ignored_file_list", "local_path = ?", new String[]{localFilePath});
			Logger.v("deleted: "+localFilePath+" from ignored_file_list");
		}
		
		return true;
	}
	
	/**
	 * update remote path for local path (in case of directory, remove all files in it from sync list)
	 * 
	 * @param localFilePath
	 * @param remoteFilePath
	 * @return
	 */
	public synchronized boolean updateRemotePath(String localFilePath, String remoteFilePath){
		// Child rows are dropped so the next traversal adds them again under the new remote path.
		// Their sync_timestamps rows are kept.
		if(new File(localFilePath).isDirectory()){
			int numDeleted = readWriteDatabase.delete("sync_list2",
							localPathUnder(localFilePath),
							new String[0]
						);
			Logger.v("deleted " + numDeleted + " sub files/directories of " + localFilePath);
		}
		
		ContentValues params = new ContentValues();
		params.put("remote_path", remoteFilePath);
		// The cast picks put(String, String); a bare null would match several overloads. Clearing
		// revision marks the entry as not yet synced against the new path.
		params.put("revision", (String)null);  //refresh revision
		
		return
				0 < readWriteDatabase.update("sync_list2", params, "local_path = ?", new String[]{localFilePath});  //select where local path
	}
	
	/**
	 * check out for existent local file path in db
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized boolean checkExistence(String localFilePath){
		// A count query always yields exactly one row.
		boolean exists = false;
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_list2", //table
										new String[]{"count(_id)"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										null  //limit
								);
		if(cursor.moveToNext()){
			exists = (cursor.getInt(0) > 0);
		}
		cursor.close();
		
		return exists;
	}
	
	/**
	 * get timestamp for local file path in db
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized long getTimestamp(String localFilePath){
		// 0 when no row exists, which is also the column default.
		long timestamp = 0;
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_timestamps", //table
										new String[]{"timestamp"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										"1"  //limit
								);
		if(cursor.moveToNext()){
			timestamp = cursor.getLong(0);
		}
		cursor.close();
		
		return timestamp;
	}
	
	/**
	 * update timestamp for local file path in db
	 * 
	 * @param localFilePath
	 * @param timestamp
	 * @return
	 */
	public synchronized boolean updateTimestamp(String localFilePath, long timestamp){
		//check existence
		boolean success = false;
		// Check, then update or insert. Since the method is synchronized, no other call on this
		// instance can run between the steps.
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_timestamps", //table
										new String[]{"count(_id)"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										null  //limit
								);
		if(cursor.moveToNext() && cursor.getInt(0) > 0){  //update
			// The cursor is closed before writing, in both branches.
			cursor.close();

			ContentValues params = new ContentValues();
			params.put("timestamp", timestamp);
			
			success = 0 < readWriteDatabase.update("sync_timestamps", params, "local_path = ?", new String[]{localFilePath});
		}
		else{  //insert
			cursor.close();

			ContentValues params = new ContentValues();
			params.put("local_path", localFilePath);
			params.put("timestamp", timestamp);

			success = -1L != readWriteDatabase.insert("sync_timestamps", null, params);
		}

		return success;
	}
	
	/**
	 * add to ignored file list
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized boolean addToIgnoredFileList(String localFilePath){
		ContentValues params = new ContentValues();
		params.put("local_path", localFilePath);
		
		return -1L != readWriteDatabase.insert("ignored_file_list", null, params);
	}
	
	/**
	 * add to ignored file list directory (and remove all other files in it from sync list)
	 * 
	 * @param localDirectoryPath
	 * @return
	 */
	public synchronized boolean addToIgnoredFileListDirectory(String localDirectoryPath){
		// Clears the directory and everything under it from the sync tables, and the ignore rows
		// under it. Then the directory itself is added; this returns false if it was already
		// ignored.
		removeFromSyncList(localDirectoryPath);

		ContentValues params = new ContentValues();
		params.put("local_path", localDirectoryPath);
		
		return -1L != readWriteDatabase.insert("ignored_file_list", null, params);
	}
	
	/**
	 * is ignored file (no further action needed when it is ignored)
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized boolean isIgnoredFile(String localFilePath){
		// Exact match only; a file inside an ignored directory is not matched here.
		boolean ret = false;
		Cursor cursor = 
				readWriteDatabase.query(true, "ignored_file_list", //table
										new String[]{"count(_id)"},  //columns
										"local_path = ?", //selection
										new String[]{String.valueOf(localFilePath)},  //selection arg
										null,  //group by
										null,  //having
										null,  //order by
										null  //limit
								);
		if(cursor.moveToNext()){
			ret = (cursor.getInt(0) > 0);
		}
		cursor.close();
		
		return ret;
	}

	/**
	 * remove from ignored file list
	 * 
	 * @param localFilePath
	 * @return
	 */
	public synchronized boolean removeFromIgnoredFileList(String localFilePath){
		return
				0 < readWriteDatabase.delete("ignored_file_list", "local_path = ?", new String[]{localFilePath});
	}

	
	/**
	 * get sync queue from sync list
	 * @return
	 */
	public synchronized ArrayList<SyncListEntry> getSyncQueue(){
		ArrayList<SyncListEntry> list = new ArrayList<SyncListEntry>();
		HashMap<String, Boolean> duplicates = new HashMap<String, Boolean>();  //for removing duplicates
		
		ArrayList<SyncListEntry> syncLists = new ArrayList<SyncListEntry>();
		// All rows are read and the cursor closed before traversal, because traverseDirectory
		// inserts into sync_list2.
		Cursor cursor = 
				readWriteDatabase.query(true, "sync_list2", //table
										new String[]{"local_path", "remote_path", "revision"},  //columns
										null, //selection
										null,  //selection arg
										null,  //group by
										null,  //having
										"local_path",  //order by
										null  //limit
								);
		while(cursor.moveToNext()){
			syncLists.add(new SyncListEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
		}
		cursor.close();
		
		for(SyncListEntry entry: syncLists){
			String localPath = entry.getLocalPath();
			
			File f = new File(localPath);
			// Directory rows expand into their files. Files already in sync_list2 are queued from
			// their own rows, in local_path order.
			if(f.isDirectory()){
				traverseDirectory(entry, list, duplicates);  //do recursively by injecting SyncListEntry, queue, duplicates hashmap
			}
			else{  //in case of a file
				// The map makes sure each local path is queued only once, even when a file is
				// reached both from its own row and from a directory.
				if(!duplicates.containsKey(localPath)){
					list.add(
							new SyncListEntry(
									localPath, 
									entry.getRemotePath(),
									getRevision(localPath)
								)
							);
					duplicates.put(localPath, true);
				}
			}
		}
		return list;
	}

	//get schedule list
	public ArrayList<Schedule> getSchedules() {
		ArrayList<Schedule> scheduleList = new ArrayList<Schedule>();
		// All columns are read by name, in _id order. Any nonzero is_on counts as on.
		Cursor cursor = readWriteDatabase.query(false, "scheduled_list", null, null, null, null, null, "_id", null);
		while(cursor.moveToNext()) {
			scheduleList.add(new Schedule(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("is_on")) != 0,
					cursor.getInt(cursor.getColumnIndex("dow")),
					cursor.getInt(cursor.getColumnIndex("hour")),
					cursor.getInt(cursor.getColumnIndex("minute"))
					));
		}
		cursor.close();
		return scheduleList;
	}
	//get schedule
	public Schedule getSchedule(int id) {
		Schedule target = null;
		// _id is the primary key, so at most one row matches. Returns null when there is none.
		Cursor cursor = readWriteDatabase.query(false, "scheduled_list", null, "_id = ?", new String[] {String.valueOf(id)}, null, null, "_id", null);
		if(cursor.moveToFirst()) {
			target = new Schedule(
					cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("is_on")) != 0,
					cursor.getInt(cursor.getColumnIndex("dow")),
					cursor.getInt(cursor.getColumnIndex("hour")),
					cursor.getInt(cursor.getColumnIndex("minute"))
					);
		} 
		cursor.close();
		return target;
	}
	//add schedule
	public void addSchedule(Schedule schedule) {
		ContentValues params = new ContentValues();
		params.put("is_on", schedule.isOn() ? 1 : 0);
		params.put("dow", schedule.getDaysOfWeek());
		params.put("hour", schedule.getHour());
		params.put("minute", schedule.getMinute());
		// The id inside the Schedule is not stored; the table assigns a new _id. The insert result
		// is not checked.
		readWriteDatabase.insert("scheduled_list", null, params);
	}
	//delete schedule
	public void deleteSchedule(int id) {
		readWriteDatabase.delete("scheduled_list", "_id = ?", new String[] {String.valueOf(id)});
	}
	//update schedule
	public void updateSchedule(int id, boolean toggle, int dow, int hour, int minute) {
		ContentValues params = new ContentValues();
		params.put("is_on", toggle ? 1 : 0);
		params.put("dow", dow);
		params.put("hour", hour);
		params.put("minute", minute);
		readWriteDatabase.update("scheduled_list", params, "_id = ?", new String[] { String.valueOf(id) });
	}
	
	/**
	 * traverse directory and files
	 * 
	 * @param fromEntry
	 */
	private synchronized void traverseDirectory(SyncListEntry fromEntry, ArrayList<SyncListEntry> listEntries, HashMap<String, Boolean> duplicates){
		String localRootPath = fromEntry.getLocalPath();
		
		// in case of an ignored directory:
		if(isIgnoredFile(localRootPath)){
			Logger.v("skipping ignored directory: " + localRootPath);
			return;
		}
		
		String remoteRootPath = fromEntry.getRemotePath();
		
		Logger.v("traversing - '"+localRootPath+"' for '"+remoteRootPath+"'");
		
		File directory = new File(localRootPath); 
		
		File[] files = null;
		try{
			files = directory.listFiles();
		}
		catch(SecurityException ee){  //listFiles() may throw when access is denied
			Logger.e(ee.toString());
		}
	    if(files != null){  //if files is null, skip it.
			for(File f: files){
				String localPath = f.getAbsolutePath();
				String remoteDirectoryPath = remoteRootPath;
				// The directory's own name goes onto the remote path unless it is the external
				// storage root (compared ignoring case). Example: root "/x/Photos" with remote
				// "/R" puts its files under "/R/Photos". Its child "2011" is traversed with
				// "/R/Photos" and puts its files under "/R/Photos/2011".
				if(!localRootPath.equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))  //does not append, in root directory
					remoteDirectoryPath += File.separator + directory.getName();
				
				if(f.isDirectory()){
					traverseDirectory(new SyncListEntry(localPath, remoteDirectoryPath), listEntries, duplicates);
				}
				else{ //in case of a file,
					// Only files not yet in sync_list2 are added and queued here. Known files are
					// queued from their own rows in getSyncQueue.
					if(!checkExistence(localPath)){  //if there is no entry for the given local path,
						Logger.v("Database", "adding to db: '"+localPath+"' for '"+remoteDirectoryPath+"'");
						// Stored now, so later runs find the file through checkExistence.
						addToSyncList(localPath, remoteDirectoryPath);  //append!
						if(!duplicates.containsKey(localPath)){
							listEntries.add(new SyncListEntry(localPath, remoteDirectoryPath));
							duplicates.put(localPath, true);
						}
					}
				}
			}
	    }
	}
	
	/**
	 * where clause matching everything under a directory, its path's LIKE wildcards (and the
	 * escape character) escaped so they match only themselves
	 * 
	 * @param dirPath
	 * @return
	 */
	private static String localPathUnder(String dirPath){
		String escaped = dirPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		return "local_path like " + DatabaseUtils.sqlEscapeString(escaped + File.separator + "%") + " escape '\\'";
	}
	
	/**
	 * copy file
	 * 
	 * @param srcFilePath
	 * @param dstFilePath
	 * @throws IOException
	 */
	private void copyFile(String srcFilePath, String dstFilePath) throws IOException{
        InputStream is = new FileInputStream(new File(srcFilePath));
        OutputStream os = null;
        try {
            // An existing destination file is overwritten.
            os = new FileOutputStream(new File(dstFilePath));

            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop stops
            // at end of file.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // Both streams are closed on the error path too.
            if (os != null) os.close();
            is.close();
        }
	}
	
}
