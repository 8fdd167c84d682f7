/*
 * Stores an int array as one comma-separated string and reads it back; null serializes to null,
 * while a null or empty string reads back as an empty array.
 */
package com.activeandroid.serializer;

public class IntArraySerializer extends TypeSerializer {

	@Override
	public Class<?> getDeserializedType() {
		return int[].class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
	}

	@Override
	public Object serialize(Object data) {
		String info = null;
		if (data != null) {
			int[] ints = (int[]) data;

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ints.length; i++) {
				// Every value gets a trailing comma, so {1,2} becomes "1,2," and {} becomes "".
				sb.append(ints[i]).append(",");
			}
			info = sb.toString();
		}
		return info;
	}

	@Override
	public Object deserialize(Object data) {
		int[] ints;
		// an empty array is serialized as an empty string
		if (data != null && ((String) data).length() > 0) {
			String info = (String) data;
			
			
			// split drops trailing empty strings, so "1,2," yields two elements.
			String[] ss = info.split(",");
			ints = new int[ss.length];

			for (int i = 0; i < ss.length; i++) {
				ints[i] = Integer.valueOf(ss[i]);
			}
		} else {
			ints = new int[0];
		}
		return ints;
	}

}
