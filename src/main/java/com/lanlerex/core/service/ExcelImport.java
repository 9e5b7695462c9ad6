package com.lanlerex.core.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Reads an .xls sheet whose first row holds the labels: every later row becomes a map from fields[i] to the
 * text of column i (blank cells are left out) and is handed to the ImportService.
 */
public class ExcelImport {
	public interface ImportService {
		void doImport(Map obj);
	}

	private final InputStream in;
	private final ImportService service;
	private final String[] fields;
	private int sheetIndex;

	public ExcelImport(InputStream in, ImportService service, String[] fields) {
		this.in = in;
		this.service = service;
		this.fields = fields;
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public void run() throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook(in);
		Sheet sheet = workbook.getSheetAt(sheetIndex);
		DataFormatter formatter = new DataFormatter();
		for (int r = 1; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; row != null && i < fields.length; i++) {
				Cell cell = row.getCell(i);
				String s = cell == null ? "" : formatter.formatCellValue(cell).trim();
				if (s.length() > 0)
					map.put(fields[i], s);
			}
			if (!map.isEmpty())
				service.doImport(map);
		}
		workbook.close();
	}
}
