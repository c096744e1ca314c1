package com.jalrorel.game.artofwar2ol;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

// RMS-like persistent record storage using Android's file I/O
// Mimics Java ME RecordStore API atop Android filesystem
public final class RecordStore
{
	// Global storage for open RecordStore sessions (keyed by store name)
	private static final Hashtable sessions = new Hashtable();
	
	// File extension for record files
	private static String fileSuffix = ".datrms";
	
	// Log tag prefix for identification in logcat
	private static String logTag = "RS";
	
	// Name of this specific record store instance
	private String storeName = null;
	
	// Number of records currently stored in this store
	private int recordCount = 0;
	
	// Monotonically increasing write counter (version number)
	private int writeCount = 0;
	
	// Timestamp of last store modification in milliseconds since epoch
	private long lastModified = 0L;
	
	// Number of open references to this store
	private int openCount = 0;
	
	// Registered listeners notified on record changes
	private final Vector pendingOps = new Vector();
	
	// Opens an existing or creates a new record store
	// Multiple opens of the same store name return the same instance
	private RecordStore(final String storeName, final boolean shouldCreate) throws RecordStoreException, RecordStoreNotFoundException
	{
		super();
		this.storeName = storeName;
		recordCount = 0;
		writeCount = 0;
		lastModified = System.currentTimeMillis();
		// Attempt to load header from file
		try
		{
			this.loadHeader();
		}
		catch (final FileNotFoundException ex)
		{
			if (!shouldCreate)
			{
				throw new RecordStoreNotFoundException();
			}
			// Create the store by saving header
			this.saveHeader();
		}
		catch (final Exception e)
		{
			// Any other load failure is wrapped, and the message keeps the "constr" prefix.
			throw new RecordStoreException("constr " + e.getMessage());
		}
	}
	
	// Public open method with create flag, delegates to session management
	public static RecordStore open(final String storeName, final boolean shouldCreate) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException
	{
		return openSession(storeName, shouldCreate, 0);
	}
	
	// Internal factory method for session opening with reference counting
	private static RecordStore openSession(final String storeName, final boolean shouldCreate, final int bufferSize) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException
	{
		// Validate arguments
		if (storeName == null || storeName.length() < 1 || storeName.length() > 32 || (bufferSize != 0 && bufferSize != 1))
		{
			throw new IllegalArgumentException();
		}
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			// Attempt to retrieve existing session for this store name
			RecordStore recordStore = (RecordStore)RecordStore.sessions.get(storeName);
			if (recordStore == null)
			{
				// No existing session: create new instance
				recordStore = new RecordStore(storeName, shouldCreate);
				recordStore.openCount = 1;
				// Register the new session in the global table
				RecordStore.sessions.put(storeName, recordStore);
			}
			else
			{
				// Existing session: increment its reference count
				++recordStore.openCount;
			}
			return recordStore;
		}
	}
	
	// Internal notification system: walks all registered listeners of a store modification
	private void notifyListeners(final int operation, final int recordId)
	{
		// Synchronize on listener vector for thread safety
		synchronized (this.pendingOps)
		{
			// Iterate through all registered listeners
			for (int i = 0; i < this.pendingOps.size(); ++i)
			{
				this.pendingOps.elementAt(i);
			}
		}
	}
	
	// Deletes a record store by name
	public static void delete(final String storeName) throws RecordStoreException, RecordStoreNotFoundException
	{
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			RecordStore.sessions.get(storeName);
			// Opening inside the lock adds one reference. A missing store throws here.
			final RecordStore recordStore2 = open(storeName, false);
			// Delete all record files in the store
			for (int i = 1; i <= recordStore2.getRecordCount(); ++i)
			{
				recordStore2.deleteRecord(i);
			}
			// Force a single reference so close() releases the session
			recordStore2.openCount = 1;
			recordStore2.close();
			// Delete the header file
			AppCtrl.context.deleteFile(storeName + RecordStore.fileSuffix);
		}
	}
	
	// Deletes a single record from the store, record ID range: 1 to recordCount
	private void deleteRecord(final int recordId) throws RecordStoreNotOpenException, InvalidRecordIdException, RecordStoreException
	{
		// Validate: store must be open
		if (this.openCount <= 0)
		{
			throw new RecordStoreNotOpenException();
		}
		// Validate: record ID must be within valid range
		if (recordId < 1 || recordId > this.recordCount)
		{
			throw new InvalidRecordIdException();
		}
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			// Delete the record's data file from the filesystem
			AppCtrl.context.deleteFile(this.storeName + RecordStore.fileSuffix + "_" + recordId);
			// Increment write version number for concurrency tracking
			++this.writeCount;
			// Update last modified timestamp
			this.lastModified = System.currentTimeMillis();
			// Persist header with updated metadata
			this.saveHeader();
			// Notify all listeners of the deletion
			this.notifyListeners(2, recordId);
		}
	}
	
	// Persists store metadata to filesystem (4-byte record count + 4-byte write count + 8-byte timestamp)
	private void saveHeader() throws RecordStoreException
	{
		try
		{
			// Open for writing (mode 0 = MODE_PRIVATE)
			final FileOutputStream fileOutput = AppCtrl.context.openFileOutput(this.storeName + RecordStore.fileSuffix, 0);
			final DataOutputStream dataOutput = new DataOutputStream(fileOutput);
			// Write record count (4 bytes)
			dataOutput.writeInt(this.recordCount);
			// Write write version/count (4 bytes)
			dataOutput.writeInt(this.writeCount);
			// Write last modified timestamp (8 bytes)
			dataOutput.writeLong(this.lastModified);
			// Flush all buffered data to filesystem
			dataOutput.flush();
			// Close output stream and release file handle
			dataOutput.close();
		}
		catch (final IOException ex)
		{
			// The stream is not closed when a write fails.
			Log.e(RecordStore.logTag, "sRSI '" + this.storeName + "' w error!");
			throw new RecordStoreException("" + ex.getMessage());
		}
	}
	
	// Loads store metadata from filesystem into memory
	// Throws FileNotFoundException if header doesn't exist (store never created)
	private void loadHeader() throws RecordStoreException, FileNotFoundException
	{
		try
		{
			// Open for reading
			final FileInputStream fileInput = AppCtrl.context.openFileInput(this.storeName + RecordStore.fileSuffix);
			final DataInputStream dataInput = new DataInputStream(fileInput);
			// Read in the same order they were written
			this.recordCount = dataInput.readInt();
			this.writeCount = dataInput.readInt();
			this.lastModified = dataInput.readLong();
			// Close input stream and release file handle
			dataInput.close();
		}
		catch (final FileNotFoundException ex)
		{
			throw ex;
		}
		catch (final IOException e)
		{
			throw new RecordStoreException("" + e.getMessage());
		}
	}
	
	// Appends a record to the store, returns the new record ID
	// Record ID = previous recordCount + 1
	public final int addRecord(final byte[] array, final int n, final int length) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException
	{
		// Validate: store must be open
		if (this.openCount <= 0)
		{
			throw new RecordStoreNotOpenException();
		}
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			try
			{
				// Allocate a new byte array to hold the record data
				final byte[] array2 = new byte[length];
				// Copy the specified subrange from source array
				System.arraycopy(array, n, array2, 0, length);
				// Open the record file for writing (mode 0 = MODE_PRIVATE)
				final FileOutputStream fileOutput = AppCtrl.context.openFileOutput(this.storeName + RecordStore.fileSuffix + "_" + (this.recordCount + 1), 0);
				// Write the byte array to the file
				fileOutput.write(array2);
				// Flush to ensure all data reaches filesystem
				fileOutput.flush();
				// Close the file and release handle
				fileOutput.close();
				// Increment record count (new record's position)
				++this.recordCount;
				// Increment write version counter to track modifications
				++this.writeCount;
				// Update last modified timestamp
				this.lastModified = System.currentTimeMillis();
				// Persist updated metadata to filesystem
				this.saveHeader();
				// Notify all listeners of the new record
				this.notifyListeners(0, this.recordCount);
			}
			catch (final Exception e)
			{
				// Wrap and rethrow as store-specific exception
				throw new RecordStoreException("aR " + e.getMessage());
			}
		}
		// Return the newly assigned record ID
		return this.recordCount;
	}
	
	public final void close() throws RecordStoreNotOpenException, RecordStoreException
	{
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			// Verify the session is still open before attempting to close
			if (this.openCount <= 0)
			{
				throw new RecordStoreNotOpenException();
			}
			// Decrement the reference count (one less client referencing this store)
			--this.openCount;
			// If no more references exist, fully cleanup this session
			if (this.openCount <= 0)
			{
				// Remove from global sessions table (unregister)
				RecordStore.sessions.remove(this.storeName);
				// Clear all listeners
				this.pendingOps.removeAllElements();
			}
		}
	}
	
	// Overwrites an existing record with new data
	public final void writeRecord(final int n, final byte[] array, final int n2, final int length) throws RecordStoreNotOpenException, InvalidRecordIdException, RecordStoreException, RecordStoreFullException
	{
		// Validate: store must be open
		if (this.openCount <= 0)
		{
			throw new RecordStoreNotOpenException();
		}
		// Validate: record ID must be within valid range
		if (n < 1 || n > this.recordCount)
		{
			throw new InvalidRecordIdException();
		}
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			try
			{
				// Open the record file for writing, truncating existing content
				final FileOutputStream fileOutput = AppCtrl.context.openFileOutput(this.storeName + RecordStore.fileSuffix + "_" + n, 0);
				// Write the specified offset + length from source array
				fileOutput.write(array, n2, length);
				// Flush to ensure all data reaches filesystem
				fileOutput.flush();
				// Close the file and release handle
				fileOutput.close();
				// Increment write version counter to track modifications
				++this.writeCount;
				// Update last modified timestamp
				this.lastModified = System.currentTimeMillis();
				// Persist updated metadata to filesystem
				this.saveHeader();
				// Notify all listeners of the modified record
				this.notifyListeners(1, n);
			}
			catch (final Exception e)
			{
				// Wrap and rethrow as store-specific exception
				throw new RecordStoreException("sR " + e.getMessage());
			}
		}
	}
	
	// Reads the specified record and returns its byte array
	public final byte[] readRecord(final int n) throws RecordStoreNotOpenException, InvalidRecordIdException, RecordStoreException
	{
		// Validate: store must be open
		if (this.openCount <= 0)
		{
			throw new RecordStoreNotOpenException();
		}
		// Validate: record ID must be within valid range
		if (n < 1 || n > this.recordCount)
		{
			throw new InvalidRecordIdException();
		}
		// Synchronize on global sessions table for thread safety
		synchronized (RecordStore.sessions)
		{
			try
			{
				// Open the record file for reading
				final FileInputStream fileInput = AppCtrl.context.openFileInput(this.storeName + RecordStore.fileSuffix + "_" + n);
				final DataInputStream dataInput = new DataInputStream(fileInput);
				// Query available bytes and allocate result array
				final byte[] array = new byte[dataInput.available()];
				// Read the entire file contents into the buffer
				dataInput.readFully(array);
				// Close the input stream and release file handle
				dataInput.close();
				// Return the loaded record data
				return array;
			}
			catch (final FileNotFoundException ex)
			{
				ex.printStackTrace();
				// Wrap and rethrow as store-specific exception
				throw new RecordStoreException("gR FNF " + ex.getMessage());
			}
			catch (final Exception e)
			{
				// Wrap and rethrow as store-specific exception
				throw new RecordStoreException("gR " + e.getMessage());
			}
		}
	}
	
	// Returns the number of records currently stored
	public final int getRecordCount() throws RecordStoreNotOpenException
	{
		// Validate: store must be open
		if (this.openCount <= 0)
		{
			throw new RecordStoreNotOpenException();
		}
		// Return current record count (read-only, no synchronization needed)
		return this.recordCount;
	}
}
