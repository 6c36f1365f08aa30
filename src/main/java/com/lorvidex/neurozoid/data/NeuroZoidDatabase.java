/*
 * Stores ECG capture sessions, their sample packets, subjects and device aliases in a local SQLite
 * database, and migrates the schema from older versions. Every public load or store method takes
 * the shared connection from getWritableDatabase, does its work, and releases it with
 * closeWritableDatabase in a finally block. Writes run inside one transaction. A static reference
 * count decides when the single connection is really closed. Errors are logged and turned into a
 * default result instead of being thrown. Packet samples are packed into two-byte little-endian
 * blobs on write and unpacked on read, and capture times are kept as whole seconds.
 */
package com.lorvidex.neurozoid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.lorvidex.neurozoid.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, which calls onCreate for a new database file and onUpgrade when the
 * stored version is below DATABASE_VERSION.
 */
public class NeuroZoidDatabase extends SQLiteOpenHelper {
	interface Tables {
		String SUBJECTS = "subjects";
		String ECG_SESSIONS = "ecg_sessions";
		String ECG_DATA = "ecg_data";
		String DEVICE_ALIAS = "device_alias";
	}

	interface SubjectColumns {
		String ID = "id";
		String NAME = "name";
		String SUBJECT_ID = "subject_id";
	}

	interface DeviceAliasColumns {
		String ID = "id";
		String SERIAL_NO = "serial_no";
		String ALIAS = "alias";
	}

	/**
	 * captured_at holds seconds since the epoch and was_uploaded holds 0 or 1, matching the
	 * conversions in the session methods below.
	 */
	interface EcgSessionColumns {
		String ID = "id";
		String SUBJECT_ID = "subject_id";
		String DEVICE_NAME = "device_name";
		String CAPTURED_AT = "captured_at";
		String WAS_UPLOADED = "was_uploaded";
		String FRAME_RATE = "frame_rate";
		String SESSION_TYPE = "session_type";
		String HIGHPASS_FILTER = "highpass_filter";
		String DATA_SETTINGS = "data_settings";
		String FILE_NAME = "file_name";
	}

	interface EcgDataColumns {
		String ID = "id";
		String ECG_SESSION_ID = "ecg_session_id";
		String ECG_DATA = "data";
		String ECG_FLAG = "flag";
		String ECG_PACKET_NUMBER = "packet_number";
		String ECG_RR_INTERVAL = "rr_interval";
		String ECG_RR_ABSOLUTE = "rr_absolute";
		String ECG_IS_EVENT = "is_event";
	}

	private final String LOG_TAG = NeuroZoidDatabase.class.getName();
	private static final String DATABASE_NAME = "neuroZoid.db";
	/**
	 * Schema versions are counted from VER_LAUNCH, and the table helpers test ranges such as
	 * VER_LAUNCH + 2 (version 3); DATABASE_VERSION, currently 9, is the highest step they handle.
	 */
	private static final int VER_LAUNCH = 1;
	private static final int VER_SESSION_TYPE = 9;
	private static final int DATABASE_VERSION = VER_SESSION_TYPE;
	private Context fContext = null;

	/**
	 * Shared by every instance of this class and guarded by the class lock; the counter holds how
	 * many callers currently hold sWritableDatabase.
	 */
	private static SQLiteDatabase sWritableDatabase = null;
	private static Integer sWritableDatabaseCounter = 0;

	public NeuroZoidDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.fContext = context;
	}
	
	/**
	 * Builds all four tables at the current schema, so the upgrade steps in the nested table
	 * classes never run for a new database file.
	 */
	public void onCreate(SQLiteDatabase db) {
		SubjectsTable.onCreate(db);
		DeviceAliasTable.onCreate(db);
		EcgSessionsTable.onCreate(db);
		EcgDataTable.onCreate(db);
	}

	/**
	 * Each table helper applies only the steps whose version range lies between oldVersion and
	 * newVersion. For example, upgrading from 6 to 9 adds session_type, highpass_filter,
	 * data_settings and file_name to ecg_sessions, and leaves subjects, device_alias and ecg_data
	 * unchanged.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SubjectsTable.onUpgrade(db, oldVersion, newVersion);
		DeviceAliasTable.onUpgrade(db, oldVersion, newVersion);
		EcgSessionsTable.onUpgrade(db, oldVersion, newVersion);
		EcgDataTable.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Reads every subjects row and returns them sorted by name, ignoring case. An empty table
	 * gives an empty list, and on an exception the error is logged and the rows read so far are
	 * returned.
	 */
	public List<Subject> loadSubjects() {
		Logger.log("started.");
		List<Subject> subjects = new ArrayList<Subject>();

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			Cursor c = database.query(Tables.SUBJECTS, new String[] {
					SubjectColumns.ID, SubjectColumns.NAME,
				    SubjectColumns.SUBJECT_ID }, null, null, null, null, null);
			// The inner finally closes the cursor even when building a Subject throws, before the
			// outer finally releases the shared connection.
			try { 
				if (c.moveToFirst()) {
					int idColIndex = c.getColumnIndex(SubjectColumns.ID);
					int nameColIndex = c.getColumnIndex(SubjectColumns.NAME);
					int subjectIdColIndex = c.getColumnIndex(SubjectColumns.SUBJECT_ID);
					
					do {
						Subject subj = new Subject(c.getInt(idColIndex),
								c.getString(nameColIndex), c.getInt(subjectIdColIndex));
						subjects.add(subj);
					} while (c.moveToNext());

					// sort list
					Collections.sort(subjects, new Comparator<Subject>() {
						@Override
						public int compare(Subject s1, Subject s2) {
							return s1.getName().compareToIgnoreCase(s2.getName());
						}
					});

				} else {
					Log.d(LOG_TAG, "0 rows");
				}
			} finally {
				c.close();
			}

		} catch (Exception e) {
			Logger.log(e);
		} finally {
			// Release only when getWritableDatabase returned a connection, which is exactly when
			// it also raised the shared counter.
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return subjects;
	}

	/**
	 * Replaces the whole subjects table with the given list inside one transaction and writes each
	 * new row id back into its Subject. It then deletes every ECG session and packet whose
	 * subject_id is not among the list's subject ids. Returns true on commit; if anything throws,
	 * endTransaction rolls back all deletes and inserts and the method returns false.
	 */
	public boolean storeSubjects(List<Subject> subjects) {
		Logger.log("started.");
		boolean res = false;

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			database.beginTransaction();
			try {
				database.delete(Tables.SUBJECTS, null, null);

				// One ContentValues is reused; both columns are overwritten on each pass, so no
				// value carries over from the previous subject.
				ContentValues cv = new ContentValues();
				
				String[] subjectsIds = new String[subjects.size()];
				for (int i = 0; i < subjects.size(); i++) {
					Subject subject = subjects.get(i);
					cv.put(SubjectColumns.NAME, subject.getName());
					cv.put(SubjectColumns.SUBJECT_ID, subject.getSubjectId());
					long rowId = database.insert(Tables.SUBJECTS, null, cv);
					// insert returns the new row id, or -1 when the row could not be inserted, and
					// that value is stored as the subject's id.
					subject.setId((int) rowId);	
					
					// The kept ids are the subjects' own subject_id values, not the row ids; for
					// subject ids 3 and 7 the joins below give "3,7".
					subjectsIds[i] = String.valueOf(subject.getSubjectId());
				}
				
				if (subjectsIds.length > 0) {
					
					// Keeps only packets whose session belongs to a listed subject, e.g.
					// ecg_session_id not in (select id from ecg_sessions where subject_id in
					// (3,7)).
					database.delete(
							Tables.ECG_DATA,
							EcgDataColumns.ECG_SESSION_ID
							+ String.format(
								" not in (select %s from %s where %s in (%s))",
									EcgSessionColumns.ID,
									Tables.ECG_SESSIONS,
									EcgSessionColumns.SUBJECT_ID,
									TextUtils.join(",", subjectsIds)
							),
							null);

					database.delete(
							Tables.ECG_SESSIONS,
							EcgSessionColumns.SUBJECT_ID 
							+ " not in (" + TextUtils.join(",", subjectsIds) + ")",
							null);
					
				} else {
					
					// With an empty list no subject remains, so every packet and every session is
					// removed outright.
					database.delete(Tables.ECG_DATA, null, null);
					database.delete(Tables.ECG_SESSIONS, null, null);
					
				}
				
				database.setTransactionSuccessful();

				res = true;

			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			Logger.log(e);
			res = false;
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}
		
		return res;
	}

	/**
	 * Returns every stored serial-number and alias pair, unsorted. An empty table gives an empty
	 * list, and on an exception the pairs read so far are returned.
	 */
	public List<BluetoothDeviceAlias> loadDeviceAlias() {
		Logger.log("started.");
		List<BluetoothDeviceAlias> deviceAliases = new ArrayList<BluetoothDeviceAlias>();

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			Cursor c = database.query(Tables.DEVICE_ALIAS, new String[] {
					DeviceAliasColumns.SERIAL_NO, DeviceAliasColumns.ALIAS }, null, null, null, null, null);
			try { 
				if (c.moveToFirst()) {
					int serialColIndex = c.getColumnIndex(DeviceAliasColumns.SERIAL_NO);
					int aliasColIndex = c.getColumnIndex(DeviceAliasColumns.ALIAS);
					
					do {
						BluetoothDeviceAlias devAlias = new BluetoothDeviceAlias(c.getString(serialColIndex),
								c.getString(aliasColIndex));
						deviceAliases.add(devAlias);
					} while (c.moveToNext());
					
				} else {
					Log.d(LOG_TAG, "0 rows");
				}
				
			} finally {
				c.close();
			}

		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return deviceAliases;
	}

	/**
	 * Applies each entry as an upsert keyed on serial number, matched case-insensitively through
	 * LOWER on both sides. A null or empty alias deletes that serial's rows. Otherwise matching
	 * rows are updated, and a new row is inserted only when none matched. Rows for serials missing
	 * from the list are left untouched. All changes commit together, or roll back on an exception,
	 * which returns false.
	 */
	public boolean storeDeviceAlias(List<BluetoothDeviceAlias> deviceAliases) {
		Logger.log("started.");
		boolean res = false;

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			database.beginTransaction();
			try {
				ContentValues cv = new ContentValues();
				
				for (int i = 0; i < deviceAliases.size(); i++) {
					BluetoothDeviceAlias deviceAlias = deviceAliases.get(i);
					cv.put(DeviceAliasColumns.SERIAL_NO, deviceAlias.getSerialNo());
					cv.put(DeviceAliasColumns.ALIAS, deviceAlias.getAlias());
					
					if ((deviceAlias.getAlias() == null) || "".equals(deviceAlias.getAlias())) {
						database.delete(Tables.DEVICE_ALIAS, "LOWER(" + DeviceAliasColumns.SERIAL_NO
								+ ") = LOWER(?)", new String[] {
								deviceAlias.getSerialNo()
						});
					} else {
						// For serial "AB12", an existing row stored as "ab12" is updated in place,
						// serial included, so the stored spelling becomes "AB12".
						int cnt = database.update(Tables.DEVICE_ALIAS, cv,
								"LOWER(" + DeviceAliasColumns.SERIAL_NO + ") = LOWER(?)",
								new String[] {
										deviceAlias.getSerialNo()
								});
						
						if (cnt == 0) {
							database.insert(Tables.DEVICE_ALIAS, null, cv);	
						}
					}					
				}
				
				database.setTransactionSuccessful();

				res = true;

			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			Logger.log(e);
			res = false;
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}
		
		return res;
	}

    /**
     * Finds a not-yet-uploaded session whose captured_at equals tmStart truncated to whole seconds
     * and returns its id. If several rows match, the first returned row wins. 0 means no match or
     * an error.
     */
    public int getEcgSessionIdByStartTime(long tmStart) {
		Logger.log("started.");
		int sessionId = 0;

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			// Milliseconds are cut to seconds the same way createEcgSessionWithData stores them,
			// so 1234567 ms matches a row saved with captured_at 1234.
			int captureAtVal = (int)(tmStart / 1000);
			Cursor c = database.query(Tables.ECG_SESSIONS, new String[] {
					EcgSessionColumns.ID, EcgSessionColumns.CAPTURED_AT,
					EcgSessionColumns.WAS_UPLOADED }, 
				EcgSessionColumns.WAS_UPLOADED + "=0 AND " 
				+ EcgSessionColumns.CAPTURED_AT + "=" + captureAtVal, null, null, 
				null, null);
			try {
				if (c.moveToFirst()) {
					int idColIndex = c.getColumnIndex(EcgSessionColumns.ID);
					sessionId = c.getInt(idColIndex);
				} 
			} finally {
				c.close();
			}
			
		} catch (Exception e) {
			Logger.log(e);
			sessionId = 0;
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return sessionId;
	}
	
	/**
	 * Returns the sessions whose was_uploaded flag equals the argument (1 or 0), sorted by capture
	 * time ascending. An exception logs and returns what was read so far.
	 */
	public List<EcgSession> loadEcgSessions(boolean wasUploaded) {
		Logger.log("started.");
		List<EcgSession> sessions = new ArrayList<EcgSession>();

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			Cursor c = database.query(Tables.ECG_SESSIONS, new String[] {
					EcgSessionColumns.ID, EcgSessionColumns.SUBJECT_ID,
					EcgSessionColumns.DEVICE_NAME, EcgSessionColumns.CAPTURED_AT,
					EcgSessionColumns.WAS_UPLOADED, 
					EcgSessionColumns.FRAME_RATE,
					EcgSessionColumns.SESSION_TYPE,
					EcgSessionColumns.HIGHPASS_FILTER,
					EcgSessionColumns.DATA_SETTINGS,
					EcgSessionColumns.FILE_NAME
				}, EcgSessionColumns.WAS_UPLOADED + "=?",
				new String[] { wasUploaded ? "1" : "0" }, null, null, null);
			try {
				if (c.moveToFirst()) {
					int idColIndex = c.getColumnIndex(EcgSessionColumns.ID);
					int subjColIndex = c.getColumnIndex(EcgSessionColumns.SUBJECT_ID);
					int devNameColIndex = c.getColumnIndex(EcgSessionColumns.DEVICE_NAME);
					int captureColIndex = c.getColumnIndex(EcgSessionColumns.CAPTURED_AT);
					int wasUploadColIndex = c.getColumnIndex(EcgSessionColumns.WAS_UPLOADED);
					int frameRateColIndex = c.getColumnIndex(EcgSessionColumns.FRAME_RATE);
					int sessionTypeIndex = c.getColumnIndex(EcgSessionColumns.SESSION_TYPE);
					int highpassFilterIndex = c.getColumnIndex(EcgSessionColumns.HIGHPASS_FILTER);
					int dataSettingsIndex = c.getColumnIndex(EcgSessionColumns.DATA_SETTINGS);
					int fileNameIndex = c.getColumnIndex(EcgSessionColumns.FILE_NAME);
					
					do {
						// captured_at holds whole seconds, so multiplying by 1000 restores a
						// millisecond Date with the sub-second part lost: 1234 becomes 1234000 ms.
						long captureAt = c.getLong(captureColIndex);
						// was_uploaded is read as an integer, and any nonzero value counts as
						// uploaded.
						EcgSession session = new EcgSession(c.getInt(idColIndex),
								c.getInt(subjColIndex), 
								c.getString(devNameColIndex), 
								new Date(captureAt * 1000), 
								c.getInt(frameRateColIndex),
								c.getInt(wasUploadColIndex) != 0,
								c.getInt(sessionTypeIndex),
								c.getInt(highpassFilterIndex),
								c.getInt(dataSettingsIndex),
								c.getString(fileNameIndex));
						sessions.add(session);
					} while (c.moveToNext());
					
					// sort list
					Collections.sort(sessions, new Comparator<EcgSession>() {
						@Override
						public int compare(EcgSession s1, EcgSession s2) {
							return s1.getCapturedAt().compareTo(s2.getCapturedAt());
						}
					});
				} else {
					Log.d(LOG_TAG, "0 rows");
				}
			} finally {
				c.close();
			}

		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return sessions;
	}

	/**
	 * Rebuilds the packets of one session from ecg_data in the order the query returns them, since
	 * the query has no ORDER BY, and unpacks each blob into samples. An unknown session id yields
	 * an empty list.
	 */
	public List<EcgPacket> loadEcgDataForSession(long sessionId) {
		Logger.log("started.");
		List<EcgPacket> data = new ArrayList<EcgPacket>();

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			Cursor c = database.query(Tables.ECG_DATA, new String[] {
					EcgDataColumns.ECG_DATA, EcgDataColumns.ECG_FLAG,
					EcgDataColumns.ECG_PACKET_NUMBER, EcgDataColumns.ECG_RR_INTERVAL,
					EcgDataColumns.ECG_RR_ABSOLUTE, EcgDataColumns.ECG_IS_EVENT 
				}, EcgDataColumns.ECG_SESSION_ID + "=?",
					new String[] { String.valueOf(sessionId)}, null, null, null);
			try { 
				if (c.moveToFirst()) {
					int dataColIndex = c.getColumnIndex(EcgDataColumns.ECG_DATA);
					int flagColIndex = c.getColumnIndex(EcgDataColumns.ECG_FLAG);
					int packetNumColIndex = c.getColumnIndex(EcgDataColumns.ECG_PACKET_NUMBER);
					int rrIntColIndex = c.getColumnIndex(EcgDataColumns.ECG_RR_INTERVAL);
					int rrAbsColIndex = c.getColumnIndex(EcgDataColumns.ECG_RR_ABSOLUTE);
					int isEventColIndex = c.getColumnIndex(EcgDataColumns.ECG_IS_EVENT);
					
					do {
						byte[] blobData = c.getBlob(dataColIndex);
						int[] ecgData = blobDataToEcgData(blobData);

						// The flag column is narrowed to a byte, so only its low eight bits
						// survive; for example, 300 becomes 44.
						byte flag = (byte) c.getInt(flagColIndex);
						int packetNum = c.getInt(packetNumColIndex);
						int rrInt = c.getInt(rrIntColIndex);
						int rrAbs = c.getInt(rrAbsColIndex);
						boolean isEvent = c.getInt(isEventColIndex) != 0;

						EcgPacket packet = new EcgPacket();
						packet.setFlag(flag);
						packet.setPacketNumber(packetNum);
						packet.setEcgData(ecgData);
						packet.setRrInterval(rrInt);
						packet.setRrAbsolute(rrAbs);
						packet.setEvent(isEvent);

						data.add(packet);
					} while (c.moveToNext());
				} else {
					Log.d(LOG_TAG, "0 rows");
				}
			} finally {
				c.close();
			}

		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return data;
	}

	// Decodes little-endian 16-bit samples
	private int[] blobDataToEcgData(byte [] blobData) {
		// Each pair of bytes yields one unsigned sample in 0..65535; bytes 0x34, 0x12 give 0x34 +
		// 0x12 * 0x100 = 4660.
		int[] ecgData = new int[blobData.length / 2];

		for (int i = 0, j = 0; i < blobData.length; i += 2, j++) {
			ecgData[j] = (blobData[i] & 0xFF) + (blobData[i + 1] & 0xFF) * 0x100;
		}
		
		return ecgData;
	}
	
	// Encodes samples as little-endian 16-bit values
	private byte[] ecgDataToBlobData(int[] ecgData) {
		
		// Only the low 16 bits of each sample are kept, low byte first. So 4660 becomes 0x34,
		// 0x12, 70000 is stored as 4464, and -1 reads back as 65535.
		byte[] blobData = new byte[ecgData.length * 2];
		for (int i = 0, j = 0; i < ecgData.length; i++, j+=2) {
			blobData[j] = (byte) (ecgData[i] & 0xFF);
			blobData[j + 1] =  (byte) ((ecgData[i] & 0xFF00) / 0x100);
		}
		return blobData;
	}

	/**
	 * Inserts the session row and then one ecg_data row per packet, all in one transaction, and
	 * returns the new session id. If anything throws, it returns -1 and neither the session nor
	 * any packet is kept.
	 */
	public int createEcgSessionWithData(EcgSession session, List<EcgPacket> sessionData) {

		Logger.log("started.");
		int res = -1;

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			database.beginTransaction();
			try {
				long sessionId;
				ContentValues cvSession = new ContentValues();
				cvSession.put(EcgSessionColumns.SUBJECT_ID, session.getSubjectId());
				cvSession.put(EcgSessionColumns.DEVICE_NAME, session.getDeviceName());
				// Capture time is stored as whole seconds since the epoch, matching the lookups in
				// getEcgSessionIdByStartTime and loadEcgSessions.
				cvSession.put(EcgSessionColumns.CAPTURED_AT, (int)(session.getCapturedAt().getTime()/1000));
				cvSession.put(EcgSessionColumns.WAS_UPLOADED, session.isWasUploaded());
				cvSession.put(EcgSessionColumns.FRAME_RATE, session.getFrameRate());
				cvSession.put(EcgSessionColumns.SESSION_TYPE, session.getSessionType());
				cvSession.put(EcgSessionColumns.HIGHPASS_FILTER, session.getFilterSetting());
				cvSession.put(EcgSessionColumns.DATA_SETTINGS, session.getDataSettings());
				cvSession.put(EcgSessionColumns.FILE_NAME, session.getDataFileName());
				// insertOrThrow raises on failure instead of returning -1, so a failed session
				// insert aborts the transaction before any packet is written.
				sessionId = database.insertOrThrow(Tables.ECG_SESSIONS, null, cvSession);

				
				// The InsertHelper reuses one compiled insert statement for the ecg_data table
				// across all packets.
				DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, Tables.ECG_DATA);
				ContentValues cv = new ContentValues();
				
				for (int i = 0; i < sessionData.size(); i++) {
					EcgPacket packet = sessionData.get(i);
					
					int[] ecgData = packet.getEcgData();
					byte[] blobData = ecgDataToBlobData(ecgData);
					int flag = packet.getFlag();
					int packetNumber = packet.getPacketNumber();
					int rrInt = packet.getRrInterval();
					int rrAbs = packet.getRrAbsolute();
					int isEventValue = packet.isEvent() ? 1 : 0;
					
					// Every column is set on each pass, so the shared ContentValues never carries
					// a value from the previous packet.
					cv.put(EcgDataColumns.ECG_SESSION_ID, sessionId);
					cv.put(EcgDataColumns.ECG_DATA, blobData);
					cv.put(EcgDataColumns.ECG_FLAG, flag);
					cv.put(EcgDataColumns.ECG_PACKET_NUMBER, packetNumber);
					cv.put(EcgDataColumns.ECG_RR_INTERVAL, rrInt);
					cv.put(EcgDataColumns.ECG_RR_ABSOLUTE, rrAbs);
					cv.put(EcgDataColumns.ECG_IS_EVENT, isEventValue);
					
					inserter.insert(cv);
				}
				inserter.close();
				
				database.setTransactionSuccessful();
				res = (int) sessionId;

			} finally {
				database.endTransaction();
			}

		} catch (Exception e) {
			Logger.log(e);
			res = -1;
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}
		
		return res;
	}

	/**
	 * Removes the session's packets and then the session row in one transaction. Returns true
	 * whenever the transaction commits, even if no row matched, and false after an exception rolls
	 * both deletes back.
	 */
	public boolean deleteEcgSessionAndData(long sessionId) {

		Logger.log("started.");
		boolean res = false;

		SQLiteDatabase database = null;
		try {
			database = getWritableDatabase();
			database.beginTransaction();
			try {
				database.delete(Tables.ECG_DATA, EcgDataColumns.ECG_SESSION_ID
						+ "=?", new String[] {
						String.valueOf(sessionId)
				});

				database.delete(Tables.ECG_SESSIONS, EcgSessionColumns.ID
						+ "=?", new String[] {
						String.valueOf(sessionId)
				});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}

			res = true;

		} catch (Exception e) {
			Logger.log(e);
		} finally {
			if (database != null) {
				closeWritableDatabase();
			}
			Logger.log("ended.");
		}

		return res;
	}

	// Reference-counted shared database: opened on first use, closed when the last user releases it
	@Override
	public SQLiteDatabase getWritableDatabase() {
		// Opens the underlying database only when the counter is 0 and otherwise hands back the
		// connection already open. Every call that returns a non-null database must be paired with
		// one closeWritableDatabase.
		SQLiteDatabase sdb = null;
		try {
			Logger.log("sWritableDatabaseCounter: " + sWritableDatabaseCounter);
			synchronized (NeuroZoidDatabase.class) {
				if (sWritableDatabaseCounter == 0) {
					// If opening throws, the counter is not raised, and null is returned after the
					// error is logged.
					sWritableDatabase = super.getWritableDatabase();
				}
				sWritableDatabaseCounter++;
			}

			sdb = sWritableDatabase;
			
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			Logger.log("sWritableDatabaseCounter: " + sWritableDatabaseCounter);
		}
		
		return sdb;
	}
	
	/**
	 * Lowers the shared counter, never below 0, and closes the connection when the counter reaches
	 * 0. For example, two overlapping callers raise it to 2, and only the second release closes
	 * the database.
	 */
	public void closeWritableDatabase() {
		try {
			Logger.log("sWritableDatabaseCounter: " + sWritableDatabaseCounter);
			synchronized (NeuroZoidDatabase.class) {
				if (sWritableDatabaseCounter > 0) {
					sWritableDatabaseCounter--;
				}
				
				if ((sWritableDatabaseCounter == 0) && (sWritableDatabase != null)) {
					SQLiteDatabase db = sWritableDatabase;
					// The static reference is cleared before closing, so a later
					// getWritableDatabase call that finds the counter at 0 opens a fresh
					// connection.
					sWritableDatabase = null;
					db.close();
				}
			}			
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			Logger.log("sWritableDatabaseCounter: " + sWritableDatabaseCounter);
		}
	}
	


	/**
	 * subject_id is part of the initial CREATE; the ALTER adds it only for databases at version 2
	 * or lower moving to version 3 or higher.
	 */
	public static class SubjectsTable {
		private static final String CREATE_TABLE = String.format(
				"create table %s (" +
						"%s integer primary key autoincrement, "
						+ "%s text not null, %s integer not null);",
				Tables.SUBJECTS, SubjectColumns.ID, SubjectColumns.NAME,
				SubjectColumns.SUBJECT_ID);

		private static final String ALTER_TABLE_V3 = String.format(
				"alter table %s add column %s integer not null default 0",
				Tables.SUBJECTS, SubjectColumns.SUBJECT_ID);
		
		public static void onCreate(SQLiteDatabase database) {
			database.execSQL(CREATE_TABLE);
		}
		
		public static void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {

			if ((oldVersion <= VER_LAUNCH + 1) && (newVersion >= VER_LAUNCH + 2)) {
				database.execSQL(ALTER_TABLE_V3);
			}
			
		}
	}


	/**
	 * The device_alias table first appears at version 5, so upgrades from version 4 or lower
	 * create it outright.
	 */
	public static class DeviceAliasTable {
		private static final String CREATE_TABLE = String.format(
				"create table %s ("
				+ "%s integer primary key autoincrement, "
				+ "%s text not null, %s integer not null);",
				Tables.DEVICE_ALIAS, DeviceAliasColumns.ID,
				DeviceAliasColumns.SERIAL_NO, DeviceAliasColumns.ALIAS);

		public static void onCreate(SQLiteDatabase database) {
			database.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			if ((oldVersion <= VER_LAUNCH + 3) && (newVersion >= VER_LAUNCH + 4)) {
				database.execSQL(CREATE_TABLE);
			}

		}
	}

	/**
	 * CREATE_TABLE gives the full version-9 layout with the same defaults as the ALTER steps, so
	 * new and upgraded databases fill unset columns with equal values.
	 */
	public static class EcgSessionsTable {
		private static final String CREATE_TABLE = String.format(
				"create table %s ("
				+ "%s integer primary key autoincrement, "
				+ "%s integer not null, "
				+ "%s text not null, "
				+ "%s integer not null, "
				+ "%s integer not null default 0,"
				+ "%s integer not null default 1000,"
				+ "%s integer not null default 1,"
				+ "%s integer not null default 10,"
				+ "%s integer not null default 2,"
				+ "%s text not null default ''" 
				+ ");",
				Tables.ECG_SESSIONS, EcgSessionColumns.ID,
				EcgSessionColumns.SUBJECT_ID,
				EcgSessionColumns.DEVICE_NAME,
				EcgSessionColumns.CAPTURED_AT,
				EcgSessionColumns.WAS_UPLOADED,
				EcgSessionColumns.FRAME_RATE,
				EcgSessionColumns.SESSION_TYPE,
				EcgSessionColumns.HIGHPASS_FILTER,
				EcgSessionColumns.DATA_SETTINGS,
				EcgSessionColumns.FILE_NAME
		);

		private static final String ALTER_TABLE_V2 = String.format(
				"alter table %s add column %s integer not null default 1000",
				Tables.ECG_SESSIONS, EcgSessionColumns.FRAME_RATE);

		private static final String ALTER_TABLE_V7_1 = String.format(
				"alter table %s add column %s integer not null default 1",
				Tables.ECG_SESSIONS, EcgSessionColumns.SESSION_TYPE);		

		private static final String ALTER_TABLE_V7_2 = String.format(
				"alter table %s add column %s integer not null default 10",
				Tables.ECG_SESSIONS, EcgSessionColumns.HIGHPASS_FILTER);		

		private static final String ALTER_TABLE_V8 = String.format(
				"alter table %s add column %s integer not null default 2",
				Tables.ECG_SESSIONS, EcgSessionColumns.DATA_SETTINGS);	
		
		private static final String ALTER_TABLE_V9 = String.format(
				"alter table %s add column %s text not null default ''",
				Tables.ECG_SESSIONS, EcgSessionColumns.FILE_NAME);	
		
		public static void onCreate(SQLiteDatabase database) {
			database.execSQL(CREATE_TABLE);
		}
		
		/**
		 * The checks run in version order. An upgrade from version 1 runs all five ALTER
		 * statements: frame_rate, session_type, highpass_filter, data_settings, then file_name.
		 */
		public static void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			if ((oldVersion <= VER_LAUNCH) && (newVersion >= VER_LAUNCH + 1)) {
				database.execSQL(ALTER_TABLE_V2);
			}
			
			if ((oldVersion <= VER_LAUNCH + 5) && (newVersion >= VER_LAUNCH + 6)) {
				database.execSQL(ALTER_TABLE_V7_1);
				database.execSQL(ALTER_TABLE_V7_2);
			}

			if ((oldVersion <= VER_LAUNCH + 6) && (newVersion >= VER_LAUNCH + 7)) {
				database.execSQL(ALTER_TABLE_V8);
			}

			if ((oldVersion <= VER_LAUNCH + 7) && (newVersion >= VER_LAUNCH + 8)) {
				database.execSQL(ALTER_TABLE_V9);
			}
		}
	}

	/**
	 * The data column holds the packet samples as the two-byte little-endian blob written by
	 * ecgDataToBlobData.
	 */
	public static class EcgDataTable {
		private static final String CREATE_TABLE = String.format(
				"create table %s (" +
						"%s integer primary key autoincrement, "
						+ "%s integer not null, "
						+ "%s blob not null, "
						+ "%s integer not null, "
						+ "%s integer not null, "
						+ "%s integer not null, "
						+ "%s integer not null, "
						+ "%s integer not null );",
				Tables.ECG_DATA, EcgDataColumns.ID,
				EcgDataColumns.ECG_SESSION_ID, EcgDataColumns.ECG_DATA,
				EcgDataColumns.ECG_FLAG, EcgDataColumns.ECG_PACKET_NUMBER,
				EcgDataColumns.ECG_RR_INTERVAL, EcgDataColumns.ECG_RR_ABSOLUTE,
				EcgDataColumns.ECG_IS_EVENT);
		
		private static final String ALTER_TABLE_V4_DROP = String.format(
				"drop table %s", Tables.ECG_DATA);

		private static final String ALTER_TABLE_V6 = String.format(
				"alter table %s add column %s integer not null default 0",
				Tables.ECG_DATA, EcgDataColumns.ECG_IS_EVENT);
		
		public static void onCreate(SQLiteDatabase database) {
			database.execSQL(CREATE_TABLE);
		}
		
		public static void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {

			// Going from version 3 or lower to 4 or higher drops ecg_data with all its rows and
			// recreates it in the current layout, which already has is_event. The else keeps the
			// is_event ALTER from running on that fresh table, where adding the column again would
			// fail.
			if ((oldVersion <= VER_LAUNCH + 2) && (newVersion >= VER_LAUNCH + 3)) {
				database.execSQL(ALTER_TABLE_V4_DROP);
				database.execSQL(CREATE_TABLE);
			} else if ((oldVersion <= VER_LAUNCH + 4) && (newVersion >= VER_LAUNCH + 5)) {
				database.execSQL(ALTER_TABLE_V6);
			}
			
		}

	}

}
