/*
 * Wraps row data in writable RecordWrapper objects and turns a raw Vector of rows into a typed
 * list.
 */
package DorreDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EntityWrappers {
	public static MetadataRow createEmptyRow() {
		RowData newEntity = new RowData();
		RecordWrapper recordWrapper = new RecordWrapper(newEntity);
		recordWrapper.setWritable(true);
		return recordWrapper;
	}

	public static MetadataRow copyRow(MetadataRow row) throws DataException {
		RowData rowData = new RowData();
		// Only RecordWrapper rows can be copied; any other MetadataRow type throws
		// ClassCastException.
		rowData.copyFrom(((RecordWrapper)row).getRecord(), true);
		RecordWrapper entity = new RecordWrapper(rowData);
		entity.setWritable(true);
		return entity;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<MetadataRow> toList(Vector vector) {
		List<MetadataRow> list = new ArrayList<MetadataRow>();
		// Elements keep their order; an element that is not a MetadataRow throws
		// ClassCastException.
		for (int i = 0; i < vector.size(); i++)
			list.add((MetadataRow)vector.get(i));

		return list;
	}
}
