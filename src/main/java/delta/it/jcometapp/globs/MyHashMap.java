/*
 * Holds one record as string keys mapped to mixed values, filled from an Android Cursor row, a
 * JDBC ResultSet row or a JSON object. Typed getters such as getString, getInt and getDouble
 * convert whatever is stored to the requested type. Each getter falls back to a Globs default
 * (false for booleans) when the map is empty, the name is null or empty, the key is absent or the
 * value is null. Date and time fields are rewritten through Globs.convdate at load time, using the
 * storage format or the display format chosen by the caller's dbFormat flag. The JSON helpers
 * recurse, turning nested objects into MyHashMap and arrays into ArrayList.
 */
package delta.it.jcometapp.globs;

import android.database.Cursor;

import java.io.File;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHashMap extends HashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean dbformat = false;

	// ----------------------------------------------------------------------------------------------------------------------
	public MyHashMap() {
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public MyHashMap(String key, Object o) {
		this.put(key, o);
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public MyHashMap(boolean dbformat) {
		this.dbformat = dbformat;
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public void setDbFormat(boolean dbformat){
		this.dbformat = dbformat;
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public String getDateDB(String name) {
		// Reads the value as text through getString and hands it to convdate with the target
		// format and kind. A missing key therefore passes Globs.DEF_STRING on to convdate.
		return Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATE, getString(name));
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public String getTimeDB(String name) {
		return Globs.convdate(Globs.DATE_DBS, Globs.TYPE_TIME, getString(name));
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public String getDatetimeDB(String name) {
		return Globs.convdate(Globs.DATE_DBS, Globs.TYPE_DATETIME, getString(name));
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public String getDateVIS(String name) {
		return Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATE, getString(name));
	}
	// ----------------------------------------------------------------------------------------------------------------------
	public String getDatetimeVIS(String name) {
		return Globs.convdate(Globs.DATE_VIS, Globs.TYPE_DATETIME, getString(name));
	}
	// -----------------------------------------------------------------------------------------------------------------
	public String getString(String name) {
		// Every getter below opens with the same guard and returns its default unless the key
		// holds a non-null value.
		String value = Globs.DEF_STRING;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			// A Double other than DEF_DOUBLE is printed with at least two and at most eight
			// decimals, using the default locale's separator. For example, 3.5 becomes "3.50" and
			// 1.123456789 becomes "1.12345679".
			if (this.get(name) instanceof Double) {
				if (!((Double)this.get(name)).equals(Globs.DEF_DOUBLE)){
					DecimalFormat df = new DecimalFormat("#0.00");
					df.setMaximumFractionDigits(8);
					value = df.format(this.get(name));
				}else{
					// DEF_DOUBLE skips the pattern and keeps Double's own text form.
					value = String.valueOf(this.get(name));
				}
			}else{
				value = String.valueOf(this.get(name));
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public Integer getInt(String name) {
		Integer value = Globs.DEF_INT;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			// A string must hold a whole number: "12" gives 12, but "12.5" fails to parse and
			// leaves DEF_INT. A Double is truncated, so 2.9 gives 2. Other types, Long included,
			// fall through to DEF_INT.
			if (this.get(name) instanceof String) {
				try {
					value = Integer.valueOf((String) this.get(name));
				} catch (NumberFormatException exc) {
				}
			} else if (this.get(name) instanceof Double) {
				value = ((Double) this.get(name)).intValue();
			} else if (this.get(name) instanceof Integer) {
				value = (Integer) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public Double getDouble(String name) {
		Double value = Globs.DEF_DOUBLE;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof String) {
				try {
					value = Double.valueOf((String) this.get(name));
				} catch (NumberFormatException exc) {
				}
			} else if (this.get(name) instanceof Float) {
				// A Float goes through its decimal text, so 0.1f becomes 0.1 rather than the
				// widened binary value 0.10000000149...
				value = Double.valueOf(String.valueOf(this.get(name)));
			} else if (this.get(name) instanceof Double) {
				value = (Double) this.get(name);
			} else if (this.get(name) instanceof Integer) {
				value = ((Integer) this.get(name)).doubleValue();
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public Float getFloat(String name) {
		Float value = Globs.DEF_FLOAT;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof String) {
				try {
					value = Float.valueOf((String) this.get(name));
				} catch (NumberFormatException exc) {
				}
			} else if (this.get(name) instanceof Double) {
				// A Double is converted through its text form, so the result is the nearest float
				// to the printed number.
				value = Float.valueOf(String.valueOf(this.get(name)));
			} else if (this.get(name) instanceof Float) {
				value = (Float) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public Long getLong(String name) {
		Long value = Globs.DEF_LONG;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof String) {
				try {
					value = Long.valueOf((String) this.get(name));
				} catch (NumberFormatException exc) {
				}
			} else if (this.get(name) instanceof Double) {
				// The Double is truncated toward zero: -2.7 gives -2.
				value = ((Double) this.get(name)).longValue();
			} else if (this.get(name) instanceof Integer) {
				value = ((Integer) this.get(name)).longValue();
			} else if (this.get(name) instanceof Long) {
				value = (Long) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public Boolean getBoolean(String name) {
		Boolean value = false;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof String) {
				// An Integer is converted to decimal text before chartobool, so 1 is passed as
				// "1". Types other than String, Integer and Boolean leave the value false.
				value = Globs.chartobool((String) this.get(name));
			} else if (this.get(name) instanceof Integer) {
				value = Globs.chartobool(String.valueOf((Integer) this.get(name)));
			} else if (this.get(name) instanceof Boolean) {
				value = (Boolean) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public java.sql.Blob getBlob(String name) {
		java.sql.Blob value = null;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof java.sql.Blob) {
				value = (java.sql.Blob) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public byte[] getBytes(String name) {
		// Returns an empty array rather than null when nothing usable is stored. A String is
		// encoded with the platform default charset.
		byte[] value = new byte[0];

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof byte[]) {
				value = (byte[]) this.get(name);
			} else if (this.get(name) instanceof String) {
				value = ((String) this.get(name)).getBytes();
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public File getFile(String name) {
		File value = null;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof File) {
				value = (File) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public ArrayList<?> getArrayList(String name) {
		ArrayList<?> value = null;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			if (this.get(name) instanceof ArrayList) {
				value = (ArrayList<?>) this.get(name);
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public MyHashMap getMyHashMap(String name) {
		MyHashMap value = null;

		if (this.size()>0 && name != null && !name.isEmpty() && this.containsKey(name)) {
			if (this.get(name) == null) {
				return value;
			}

			// A stored MyHashMap is returned as the same instance, so changes to it show in this
			// map. A plain HashMap is copied into a new MyHashMap, with each key turned into a
			// string.
			if (this.get(name) instanceof MyHashMap) {
				value = (MyHashMap) this.get(name);
			} else if (this.get(name) instanceof HashMap<?, ?>) {
				value = new MyHashMap();

				HashMap<?, ?> hashValue = (HashMap<?, ?>) this.get(name);

				for (Entry<?, ?> e : hashValue.entrySet()) {
					value.put(e.getKey().toString(), e.getValue());
				}
			}
		}

		return value;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public void putRowCursor(final Cursor curs, boolean dbFormat) {
		// Copies the cursor's current row, so the caller must move the cursor onto a row first.
		// Columns are keyed by their names, and a later column with the same name overwrites an
		// earlier one.
		if (curs == null) {
			return;
		}

		try {
			String value = "";

			// DATE_DBS keeps dates in storage form, and DATE_VIS rewrites them for display.
			int dformat = Globs.DATE_DBS;

			if (!dbFormat) {
				dformat = Globs.DATE_VIS;
			}

			// Columns of FIELD_TYPE_NULL match no branch, so their keys are not written and any
			// earlier value under that name stays.
			for (int i = 0; i < curs.getColumnCount(); i++) {
				if (curs.getType(i) == Cursor.FIELD_TYPE_STRING) {
					value = Globs.DEF_STRING;

					// Text shaped like yyyy-mm-dd (ten characters with dashes at positions 4 and
					// 7) is treated as a date. Text shaped like hh:mm:ss (eight characters with
					// colons at 2 and 5) is treated as a time. All other text is stored unchanged.
					if ((curs.getString(i)!=null) && (curs.getString(i).length()==10) && (curs.getString(i).charAt(4)=='-') && (curs.getString(i).charAt(7)=='-')) {
						value = Globs.convdate(dformat, Globs.TYPE_DATE, curs.getString(i));
					}else if ((curs.getString(i)!=null) && (curs.getString(i).length()==8) && (curs.getString(i).charAt(2)==':') && (curs.getString(i).charAt(5)==':')) {
						value = Globs.convdate(dformat, Globs.TYPE_TIME, curs.getString(i));
					}else if ((curs.getString(i)!=null) && (curs.getString(i).length()==8) && (curs.getString(i).charAt(2)==':') && (curs.getString(i).charAt(5)==':')) {
						value = Globs.convdate(dformat, Globs.TYPE_TIME, curs.getString(i));
					}else if (curs.getString(i)!=null) {
						value = curs.getString(i);
					}

					this.put(curs.getColumnName(i), value);
				} else if (curs.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
					// Stored as Integer when it fits, which getLong and getDouble also accept;
					// larger values are stored as Long.
					long lvalue = curs.getLong(i);
					this.put(curs.getColumnName(i), (lvalue == (int) lvalue) ? (Object) Integer.valueOf((int) lvalue) : (Object) Long.valueOf(lvalue));
				} else if (curs.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
					this.put(curs.getColumnName(i), curs.getDouble(i));
				} else if (curs.getType(i) == Cursor.FIELD_TYPE_BLOB) {
					// Stored as a byte[], so getBytes reads it and getBlob returns null.
					this.put(curs.getColumnName(i), curs.getBlob(i));
				}
			}
		} catch (Exception e) {
			// An exception ends the loop, but columns copied before it stay in the map.
			e.printStackTrace();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------
	public void putRowRS(ResultSet resultSet, boolean dbFormat) {
		// Copies the ResultSet's current row, so next() must already have positioned it. JDBC
		// columns are numbered from 1, and keys use the column label, so a SQL alias becomes the
		// key.
		if (resultSet == null) {
			return;
		}

		try {
			int dformat = Globs.DATE_DBS;

			if (!dbFormat) {
				dformat = Globs.DATE_VIS;
			}

			ResultSetMetaData rsMetaData = resultSet.getMetaData();

			int numberOfColumns = rsMetaData.getColumnCount();

			for (int i = 1; i <= numberOfColumns; i++) {
				// Only the listed SQL types are copied, and others such as BIGINT or DECIMAL are
				// skipped. getInt and getDouble yield 0 for SQL NULL, so a null number is stored
				// as 0. BIT becomes a Boolean and LONGVARBINARY a byte[] for getBytes.
				if (rsMetaData.getColumnType(i) == java.sql.Types.VARCHAR) {
					this.put(rsMetaData.getColumnLabel(i), resultSet.getString(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.DATE){
					this.put(rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_DATE, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TIME){
					this.put(rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_TIME, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TIMESTAMP){
					this.put(rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_DATETIME, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.INTEGER){
					this.put(rsMetaData.getColumnLabel(i), resultSet.getInt(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TINYINT){
					this.put(rsMetaData.getColumnLabel(i), resultSet.getInt(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.DOUBLE){
					this.put(rsMetaData.getColumnLabel(i), resultSet.getDouble(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.BIT){
					this.put(rsMetaData.getColumnLabel(i), resultSet.getBoolean(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.LONGVARBINARY){
					this.put(rsMetaData.getColumnLabel(i), resultSet.getBytes(i));
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------
	public void putRowTabNameRS(ResultSet resultSet, boolean dbFormat) {
		// Same mapping as putRowRS, but each key is prefixed with the table name, as in
		// "table.column". This way equal column names from joined tables do not overwrite one
		// another.
		if (resultSet == null) {
			return;
		}

		try {
			int dformat = Globs.DATE_DBS;

			if (!dbFormat) {
				dformat = Globs.DATE_VIS;
			}

			ResultSetMetaData rsMetaData = resultSet.getMetaData();

			int numberOfColumns = rsMetaData.getColumnCount();

			for (int i = 1; i <= numberOfColumns; i++) {
				if (rsMetaData.getColumnType(i) == java.sql.Types.VARCHAR) {
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getString(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.DATE){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_DATE, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TIME){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_TIME, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TIMESTAMP){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), Globs.convdate(dformat, Globs.TYPE_DATETIME, resultSet.getString(i)));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.INTEGER){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getInt(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.TINYINT){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getInt(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.DOUBLE){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getDouble(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.BIT){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getBoolean(i));
				} else if (rsMetaData.getColumnType(i) == java.sql.Types.LONGVARBINARY){
					this.put(rsMetaData.getTableName(i)+"."+rsMetaData.getColumnLabel(i), resultSet.getBytes(i));
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	// -----------------------------------------------------------------------------------------------------------------
	public static MyHashMap jsonToMyHashMap(JSONObject json) {
		// A null argument makes toHashMap throw on object.keys(). That exception is caught here,
		// so callers get an empty map. JSONObject.NULL is also answered with an empty map.
		MyHashMap retMap = new MyHashMap();

		try {
			if(json != JSONObject.NULL) {
				retMap = toHashMap(json);
			}
		} catch (Exception e) {}

		return retMap;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public static MyHashMap toHashMap(JSONObject object) {
		// Walks the object's keys and converts nested arrays and objects recursively. A
		// JSONException stops the walk and returns the keys copied so far.
		MyHashMap map = new MyHashMap();

		try {
			Iterator<String> keysItr = object.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = object.get(key);

				// JSON null members are left out entirely, so the typed getters treat them like
				// absent keys and return their defaults.
				if (object.isNull(key)){
					continue;
				}

				if(value instanceof JSONArray) {
					value = toArrayList((JSONArray) value);
				} else if(value instanceof JSONObject) {
					value = toHashMap((JSONObject) value);
				}

				map.put(key, value);
			}
		} catch (JSONException e) {}

		return map;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public static ArrayList<Object> toArrayList(JSONArray array)
	{
		// Elements keep their position, and JSON null elements are not skipped: they remain in the
		// list as JSONObject.NULL, unlike null members in toHashMap.
		ArrayList<Object> list = new ArrayList<Object>();
		try {
			for(int i = 0; i < array.length(); i++) {
				Object value = array.get(i);
				if(value instanceof JSONArray) {
					value = toArrayList((JSONArray) value);
				} else if(value instanceof JSONObject) {
					value = toHashMap((JSONObject) value);
				}
				list.add(value);
			}
		}
		catch (JSONException e) {}

		return list;
	}
	// -----------------------------------------------------------------------------------------------------------------
	public void put(String key) {
	}
	// -----------------------------------------------------------------------------------------------------------------
}
