import java.io.DataInputStream;

// File data table reader for fixed-width binary tables (2-byte header: rows, cols)
class DataTable {
	public int[][] data;	// main table data
	public int rowCount = 0;	// current number of rows
	public int colCount = 0;	// number of columns
	public int capacity = 0;	// allocated capacity
	public int[][] filtered;	// filtered subset
	public int filteredCount = 0;	// number of filtered rows

	// Load a file table from resource: 2-byte header [rows, cols] + binary data, grows capacity if needed
	public final int loadFile(String path, int minCapacity) {
		// Header and cells are read unsigned, so a table holds at most 255 rows and columns and
		// every cell is 0 to 255. Capacity is the row count when above 1, otherwise minCapacity.
		// Returns the rows read, or 0 on any exception.
		DataInputStream stream = null;
		try {
			byte[] header = new byte[2];
			stream = new DataInputStream(DataTable.class.getResourceAsStream(path));
			stream.readFully(header);
			int rows = header[0] & 255;
			int cols = header[1] & 255;
			byte[] row = new byte[cols];
			if (1 < rows) {
				minCapacity = rows;
			}
			data = null;
			data = new int[minCapacity][cols];
			capacity = minCapacity;
			rowCount = rows;
			colCount = cols;
			for (int r = 0; r < rows; r++) {
				stream.readFully(row);
				for (int c = 0; c < cols; c++) {
					data[r][c] = row[c] & 255;
				}
			}
			stream.close();
			return rows;
		} catch (Exception e) {
			return 0;
		}
	}

	// Static utility: load a fixed table from resource [rows, cols] without capacity
	public static int[][] loadTable(String path) {
		// A missing resource throws before result changes, leaving a 1x1 zero table rather than
		// null.
		int[][] result = new int[1][1];
		try {
			byte[] header = new byte[2];
			DataInputStream stream = new DataInputStream(DataTable.class.getResourceAsStream(path));
			stream.readFully(header);
			int rows = header[0] & 255;
			int cols = header[1] & 255;
			byte[] row = new byte[cols];
			result = null;
			result = new int[rows][cols];
			for (int i = 0; i < rows; i++) {
				stream.readFully(row);
				for (int j = 0; j < cols; j++) {
					result[i][j] = row[j] & 255;
				}
			}
			stream.close();
		} catch (Exception e) {
		}
		return result;
	}

	// Copy all data from another DataTable with same dimensions
	public final int copyFrom(DataTable src) {
		// Copies every allocated row, used or not, so both tables must share capacity and column
		// count. Returns 1 after copying and 0 otherwise.
		if (src == null) {
			return 0;
		}
		if (src.colCount != colCount) {
			return 0;
		}
		if (src.capacity != capacity) {
			return 0;
		}
		for (int r = 0; r < src.capacity; r++) {
			for (int c = 0; c < src.colCount; c++) {
				data[r][c] = src.data[r][c];
			}
		}
		rowCount = src.rowCount;
		return 1;
	}

	// Zero-out a single row
	public final void clearRow(int row, int unused) {
		if (rowCount <= 0 || colCount <= 0) {
			return;
		}
		for (int c = 0; c < colCount; c++) {
			data[row][c] = 0;
		}
	}

	// Filter rows where column 2 (data[][2]) == 0
	public final int filterUnlocked(int column, int value, int status) {
		if (capacity <= 0 || rowCount <= 0 || 2 >= colCount) {
			return 0;
		}
		clearFilter();
		int count = 0;
		int[] mark = new int[capacity];
		for (int i = 0; i < rowCount; i++) {
			if (data[i][2] == 0) {
				mark[i] = 9;
				count++;
			}
		}
		// Counting first sizes filtered exactly; the matched rows are copies and keep table order.
		filtered = new int[count][colCount];
		int idx = 0;
		for (int i = 0; i < rowCount; i++) {
			if (mark[i] == 9) {
				for (int j = 0; j < colCount; j++) {
					filtered[idx][j] = data[i][j];
				}
				idx++;
			}
		}
		filteredCount = idx;
		return idx;
	}

	// Filter rows matching column == value AND column 3 == status
	public final int filterByColumn(int column, int value, int offset, int statusColumn, int status, int sortColumn, int order) {
		// On this early return filtered keeps its previous value. Past it, filtered becomes an
		// exact, possibly empty array.
		if (capacity <= 0 || rowCount <= 0 || column >= colCount) {
			return 0;
		}
		clearFilter();
		int count = 0;
		int[] mark = new int[capacity];
		for (int i = 0; i < rowCount; i++) {
			if (data[i][column] == value) {
				mark[i] = 9;
				count++;
			}
		}
		// This pass drops matches whose column 3 differs from status, keeping count equal to the
		// marked rows.
		for (int i = 0; i < rowCount; i++) {
			if (mark[i] == 9) {
				if (data[i][3] == status) {
					mark[i] = 9;
				} else {
					mark[i] = 0;
					count--;
				}
			}
		}
		filtered = new int[count][colCount];
		int idx = 0;
		for (int i = 0; i < rowCount; i++) {
			if (mark[i] == 9) {
				for (int j = 0; j < colCount; j++) {
					filtered[idx][j] = data[i][j];
				}
				idx++;
			}
		}
		filteredCount = idx;
		return idx;
	}

	// Find row index where data[][0] == idValue
	public final int indexOf(int column, int idValue) {
		if (capacity <= 0 || rowCount <= 0 || colCount <= 0) {
			return -1;
		}
		for (int i = 0; i < rowCount; i++) {
			if (data[i][0] == idValue) {
				return i;
			}
		}
		return -1;
	}

	// Remove a row by index
	public final int removeRow(int row) {
		// Later rows move up by copying contents into the existing row arrays, then the freed last
		// row is zeroed. Returns 1 on removal and 0 otherwise.
		if (capacity <= 0 || rowCount <= 0 || row >= rowCount) {
			return 0;
		}
		if (row == rowCount - 1) {
			clearRow(rowCount - 1, 0);
			rowCount--;
			return 1;
		}
		for (int i = row; i < rowCount - 1; i++) {
			System.arraycopy(data[i + 1], 0, data[i], 0, colCount);
		}
		clearRow(rowCount - 1, 0);
		rowCount--;
		return 1;
	}

	// Add a new row with values from array
	public final int addRow(int[] values) {
		// Returns the new row's index, -1 on a length mismatch, and 0 for null.
		if (values == null) {
			return 0;
		}
		// Capacity grows by 5 when full, for example from 10 to 15. This happens before the length
		// check, so a rejected row can still grow the table.
		if (rowCount >= capacity) {
			// Resize: grow by 5
			int newCap = capacity + 5;
			if (data != null) {
				int[][] backup = new int[capacity][colCount];
				for (int i = 0; i < capacity; i++) {
					System.arraycopy(data[i], 0, backup[i], 0, colCount);
				}
				data = null;
				data = new int[newCap][colCount];
				int copyLen = (newCap > capacity) ? capacity : newCap;
				for (int j = 0; j < copyLen; j++) {
					System.arraycopy(backup[j], 0, data[j], 0, colCount);
				}
				capacity = newCap;
				if (rowCount > capacity) {
					rowCount = capacity;
				}
			}
		}
		if (values.length != colCount) {
			return -1;
		}
		for (int j = 0; j < colCount; j++) {
			data[rowCount][j] = values[j];
		}
		rowCount++;
		return rowCount - 1;
	}

	// Add delta to column 6 (data[row][6])
	public final int addToColumn(int row, int unused, int delta) {
		if (capacity <= 0 || rowCount <= 0 || row >= rowCount || 6 >= colCount) {
			return 0;
		}
		data[row][6] += delta;
		return 1;
	}

	// Set an entire row from array
	public final int setRow(int row, int[] values) {
		// Returns 1 after writing, and 0 when the row or values don't fit.
		if (capacity <= 0 || rowCount <= 0 || row >= rowCount || values == null) {
			return 0;
		}
		if (values.length != colCount) {
			return 0;
		}
		for (int c = 0; c < colCount; c++) {
			data[row][c] = values[c];
		}
		return 1;
	}

	// Retrieve a row as a new array
	public final int[] getRow(int row) {
		// Returns a copy, so changing it leaves the table untouched; returns null when the row is
		// out of range.
		if (capacity <= 0 || rowCount <= 0 || row >= rowCount) {
			return null;
		}
		int[] result = new int[colCount];
		for (int c = 0; c < colCount; c++) {
			result[c] = data[row][c];
		}
		return result;
	}

	private void clearFilter() {
		filtered = null;
		filteredCount = 0;
	}
}
