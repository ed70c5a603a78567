/*
 * Stores one block of data as record 1 of a named RMS record store. Callers write through output
 * into bytes, then call save. save overwrites record 1; when that fails, for instance because the
 * store does not exist yet, it creates the store and adds the data instead. load exposes record 1
 * as input and returns false on any failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

	public DataOutputStream output;

	public ByteArrayOutputStream bytes;

	public DataInputStream input;

	public String storeName;

	public RecordStorage(String storageName) {
		this.bytes = new ByteArrayOutputStream();
		this.output = new DataOutputStream(this.bytes);
		this.input = null;
		this.storeName = storageName;
	}

	public final void save() {
		try {
			try {
				byte[] buffer = this.bytes.toByteArray();
				RecordStore store = RecordStore.openRecordStore(this.storeName, false);
				store.setRecord(1, buffer, 0, buffer.length);
				store.closeRecordStore();
			} catch (Exception e) {
				try {
					byte[] buffer = this.bytes.toByteArray();
					RecordStore store = RecordStore.openRecordStore(this.storeName, true);
					// In a freshly created store the first record id is 1, which is the id
					// setRecord and load use.
					store.addRecord(buffer, 0, buffer.length);
					store.closeRecordStore();
				} catch (Exception e1) {
				}
			}
		} finally {
			try {
				this.output.close();
				this.bytes.close();
			} catch (Exception e) {
			}
		}
	}

	public final boolean load() {

		this.input = null;

		try {
			RecordStore store = RecordStore.openRecordStore(this.storeName, false);
			byte[] buffer = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(buffer);
			this.input = new DataInputStream(bytes);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

}
