/*
 * Keeps string settings in a memory table and stores each one as its own record in a MIDP record
 * store, with the key and the value written as two modified-UTF strings. The constructor opens the
 * store, adds an empty record while the store has none, then loads. Loading copies every non-empty
 * record into the table and notes each key's record id, so that a later write updates that record
 * in place. put and get touch only the table; the store sees changes only on commit or save. open
 * reopens the store on demand after any close.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Хранилище настроек «ключ — значение» в RecordStore: по записи на ключ, а первая запись, которую
 * создаёт конструктор, настроек не содержит.
 */
public final class SettingsStore {
	private String storeName;
	private RecordStore store;
	/**
	 * Key-to-value strings, filled by put and by load.
	 */
	private Hashtable values = new Hashtable();
	/**
	 * Key-to-record-id table; a key missing here gets a new record on its next write.
	 */
	private Hashtable recordIds = new Hashtable();

	/**
	 * Открывает хранилище, создавая его при отсутствии, и читает его настройки.
	 */
	public SettingsStore(String storeName) {
		this.storeName = storeName;
		try {
			open();
			// load skips zero-length records, so this placeholder never turns into a setting.
			if (store.getNumRecords() == 0)
				store.addRecord(new byte[0], 0, 0);
			load();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * The count includes the placeholder record, so a store holding two saved settings reports 3.
	 */
	public int getRecordCount(boolean close) throws RecordStoreException {
		open();
		int count = store.getNumRecords();
		if (close)
			close();
		return count;
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return (String) values.get(key);
	}

	/**
	 * Reloading overwrites the keys found in the store but keeps keys that were only put in
	 * memory.
	 */
	public String readSetting(String key) throws RecordStoreException {
		load();
		return get(key);
	}

	/**
	 * Читает все настройки из хранилища заново.
	 */
	public void load() throws RecordStoreException {
		open();
		try {
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				int id = records.nextRecordId();
				byte[] data = store.getRecord(id);
				// Skips the constructor's zero-length placeholder.
				if (data == null || data.length == 0)
					continue;
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				String key = in.readUTF();
				values.put(key, in.readUTF());
				recordIds.put(key, new Integer(id));
			}
		} catch (IOException e) {
			// A malformed record surfaces as a RecordStoreException; the finally block closes the
			// store either way.
			throw new RecordStoreException(e.getMessage());
		} finally {
			close();
		}
	}

	public void commit(boolean close) throws RecordStoreException {
		int unsaved = write();
		if (close)
			close();
		// The throw comes after the optional close, so a failed key still leaves the store closed
		// when close is true.
		if (unsaved > 0)
			throw new RecordStoreException("Не сохранено настроек: " + unsaved);
	}

	/**
	 * Записывает все настройки и закрывает хранилище; возвращает число незаписанных.
	 */
	public int save() throws RecordStoreException {
		int unsaved = write();
		close();
		return unsaved;
	}

	public void close() throws RecordStoreException {
		if (store != null) {
			RecordStore closing = store;
			// The field is cleared before closing, so a close that throws still lets the next open
			// start afresh.
			store = null;
			closing.closeRecordStore();
		}
	}

	private void open() throws RecordStoreException {
		if (store == null)
			store = RecordStore.openRecordStore(storeName, true);
	}

	/**
	 * Записывает каждое значение в его запись, обновляя её на месте.
	 */
	private int write() throws RecordStoreException {
		open();
		int unsaved = 0;
		Enumeration keys = values.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(key);
				out.writeUTF(get(key));
				byte[] data = bytes.toByteArray();
				// A key without an id gets a new record, and that id is saved so a second write
				// updates it instead of adding a copy.
				Integer id = (Integer) recordIds.get(key);
				if (id == null)
					recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
				else
					store.setRecord(id.intValue(), data, 0, data.length);
			} catch (Exception e) {
				// A failing key is counted and the loop goes on; if one of three keys fails, this
				// returns 1.
				unsaved++;
			}
		}
		return unsaved;
	}
}
