import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Scores are kept in descending order. Filled slots form a prefix of non-null names, and empty
 * slots hold a null name and score -1.
 */
public final class HighScoreTable {

	/* RMS record name */
	private String recordName;

	/* Current score records */
	private String[] names;
	private int[] scores;

	/* Table modified flag */
	private boolean dirty;

	private GraphicsHelper storage = new GraphicsHelper();


	/**
	 * Construct a new highscores table with external persistent storage
	 * and the specified number of entries.
	 */
	public HighScoreTable (String file, int entries)
			throws IllegalArgumentException {
		if (entries <= 0) {
			throw new IllegalArgumentException("0");
		}
		if (file == null) {
			throw new IllegalArgumentException("n");
		}

		/* Allocate record storage */
		this.recordName = file;
		this.names = new String[entries];
		this.scores = new int[entries];
		for (int i = 0; i < entries; i++) {
			this.scores[i] = -1;
		}

		loadEntries();
	}

	/**
	 * Retrieve data from the RMS and populate the highscores table.
	 * This is done automatically from the constructor of a high score
	 * table. Returns the number of entries read.
	 */
	private final int loadEntries() {

		/* Load the table from persistent storage */
		byte[] data;
		if (null == (data = GraphicsHelper.loadRecord(this.recordName))) {
			return 0;
		}

		/* Open the streams to process reading */
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		
		/* Load entries from the stream */
		int i = 0;
		try {
			// The count is the signed byte written by save. Records past the table size are
			// ignored, and a truncated record keeps the entries read before it failed.
			int entries = dis.readByte();
			for (i = 0; i < entries && i < this.names.length; i++) {
				this.scores[i] = dis.readInt();
				this.names[i] = dis.readUTF();
			}
		} catch (Exception e) { }
		
		/* Close the streams to finish reading */
		try {
			bais.close();
		} catch (Exception e) { }
		try {
			dis.close();
		} catch (Exception e) { }

		System.gc();
		return i;
	}
	
	/**
	 * Save the highscore table to persistent storage.
	 */
	public final void save() {
		if (!this.dirty) {
			return;
		}
		// Cleared before writing, so a failed write is not retried until the table changes again.
		this.dirty = false;

		/* Open the streams to process writing */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		/* Count how many entries to store */
		int count = 0;
		// Only the non-null prefix is written; the count ends at the first empty slot.
		for (count = 0; count < this.names.length &&
				this.names[count] != null; count++)
			;

		/* Write the table to persistent storage */
		try {
			dos.writeByte(count);
			for (int i = 0; i < count; i++) {
				dos.writeInt(this.scores[i]);
				dos.writeUTF(this.names[i]);
			}
			
			/* Save the data to a record */
			byte[] data = baos.toByteArray();
			GraphicsHelper.saveRecord(this.recordName, data);
		} catch (Exception e) { }

		/* Close the streams to finish writing */
		try {
			baos.close();
		} catch (Exception e) { }
		try {
			dos.close();
		} catch (Exception e) { }
	}


	/**
	 * Insert a highscore into the table at it's appropriate position.
	 * This only modifies the table in memory; if the changes should
	 * persist then `save' must be called.
	 */
	public final void insert (String name, int score) {
		int rank;
		for (rank = 0; rank < this.names.length &&
				this.names[rank] != null; rank++) {
			// The strict comparison places an equal score after existing ones, and the shift drops
			// the last entry. With a full table of 50,30,10, inserting 30 gives 50,30,30.
			if (this.scores[rank] < score) {
				for (int i = this.names.length - 1; i > rank; i--) {
					this.scores[i] = this.scores[i - 1];
					this.names[i] = this.names[i - 1];
				}
				break;
			}
		}
		// Reaching the end means the table is full and the score beats nothing, so nothing
		// changes.
		if (rank != this.names.length) {
			this.scores[rank] = score;
			this.names[rank] = name;
			this.dirty = true;
		}
	}

	/**
	 * Get the rank that a score would roughly place at.
	 * Note: Rankings begin at 1, 0 means that there is no
	 * chance for a score to be on the scores table.
	 */
	public final int rankOf (int score) {
		// Follows the same rule as insert, so a returned rank is where insert would place the
		// score.
		int rank;

		/* Test each score against current entries */
		for (rank = 0; rank < this.names.length &&
				this.names[rank] != null; rank++) {
			if (this.scores[rank] < score) {
				return rank + 1;
			}
		}

		/* Return a ranking only if the table still has room */
		if (rank != this.names.length) {
			return rank + 1;
		}
		return 0;
	}


	/**
	 * Retrieve a specific ranked name from the table.
	 */
	public final String getName (int rank) {
		if (rank < 1 || rank > this.names.length) {
			return null;
		}
		return this.names[rank - 1];
	}

	/**
	 * Retrieve a specific ranked score from the table.
	 */
	public final int getScore (int rank) {
		if (rank < 1 || rank > this.names.length) {
			return -1;
		}
		return this.scores[rank - 1];
	}


	/**
	 * Clear the table in memory.
	 */
	public final void clear() {
		for (int i = 0; i < this.names.length; i++) {
			this.names[i] = null;
			this.scores[i] = -1;
		}
		this.dirty = true;
	}

	/**
	 * Return the count of table entries.
	 */
	public final int count() {
		int count;
		for (count = 0; count < this.names.length &&
				this.names[count] != null; count++)
			;
		return count;
	}
}
