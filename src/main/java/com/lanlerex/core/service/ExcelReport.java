/*
 * Builds the whole workbook in memory and only then writes it to the response. The response comes
 * from the current ActionContext, so export must run inside a web request. Header cell i comes
 * from labels[i] and data cell i from fields[i]. Nothing checks that the two arrays have the same
 * length.
 */
package com.lanlerex.core.service;

import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ActionContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Sends the list as a downloaded .xls named after the title: the labels in the first row, then one row per
 * record (a map, or a bean read by property) with its fields in order. Booleans are written 是/否.
 */
public class ExcelReport {
	private final String title;
	private final String[] labels;
	private final String[] fields;
	private final List list;

	public ExcelReport(String title, String[] labels, String[] fields, List list) {
		this.title = title;
		this.labels = labels;
		this.fields = fields;
		this.list = list;
	}

	public void export() throws IOException {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Sheet sheet = workbook.createSheet(title);
		Row head = sheet.createRow(0);
		for (int i = 0; i < labels.length; i++)
			head.createCell(i).setCellValue(labels[i]);
		// A null list produces a sheet with only the header row.
		for (int r = 0; list != null && r < list.size(); r++) {
			Object o = list.get(r);
			// A Map record is read by key. Any other record goes through a Spring BeanWrapper,
			// where a field name that is not a readable property yields null instead of throwing.
			BeanWrapper bw = o instanceof Map ? null : PropertyAccessorFactory.forBeanPropertyAccess(o);
			Row row = sheet.createRow(r + 1);
			for (int i = 0; i < fields.length; i++) {
				Object v = bw == null ? ((Map) o).get(fields[i]) : bw.isReadableProperty(fields[i]) ? bw.getPropertyValue(fields[i]) : null;
				// A cell is created only for a non-null value, so null fields leave gaps in the
				// row and the branches below never see a null cell.
				Cell cell = v == null ? null : row.createCell(i);
				// Numbers are stored as doubles so the sheet treats them as numeric. Dates are
				// written as text in yyyy-MM-dd HH:mm:ss.
				if (v instanceof Number)
					cell.setCellValue(((Number) v).doubleValue());
				else if (v instanceof Boolean)
					cell.setCellValue((Boolean) v ? "是" : "否");
				else if (v instanceof Date)
					cell.setCellValue(CommUtil.formatDate("yyyy-MM-dd HH:mm:ss", (Date) v));
				else if (v != null)
					cell.setCellValue(v.toString());
			}
		}
		HttpServletResponse response = ActionContext.getContext().getResponse();
		response.setContentType("application/vnd.ms-excel");
		// URLEncoder encodes a space as "+", so it is swapped for %20. For example, the title
		// "Sales Report" is sent as Sales%20Report and downloads as "Sales Report.xls".
		response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(title, "UTF-8").replace("+", "%20") + ".xls");
		workbook.write(response.getOutputStream());
		workbook.close();
	}
}
