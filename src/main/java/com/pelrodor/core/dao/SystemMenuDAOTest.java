/*
 * Queries every SystemMenu row through ISystemMenuDAO and builds a dom4j document whose root holds
 * one module element per menu. It then writes that document, pretty-printed, to a local file.
 */
package com.pelrodor.core.dao;

import com.lanlerex.core.dao.ISystemMenuDAO;
import com.lanlerex.core.domain.SystemMenu;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class SystemMenuDAOTest extends JpaDaoTest{
	private ISystemMenuDAO menuDao;
	public void setMenuDao(ISystemMenuDAO menuDao) {
		this.menuDao = menuDao;
	}
	
	public void testInit(){
		Document document = DocumentHelper.createDocument(DocumentHelper.createElement("root"));
		document.getRootElement();
		// If the query returns null, the document keeps only its empty root and is still written
		// out.
		List l=this.menuDao.query("select obj from SystemMenu obj", new Object[]{}, 1, -1);
		if(l!=null){
			// Each menu gets a "module" element under the root, carrying its title and sn, and its title is
			// printed.
			for (int i = 0; i < l.size(); i++) {
				SystemMenu menu=(SystemMenu)l.get(i);
				Element e=DocumentHelper.createElement("module");
				e.addAttribute("title", menu.getTitle());
				e.addAttribute("sn", menu.getSn());
				
				
				e.addAttribute("sn", menu.getSn());
				document.getRootElement().add(e);
				
				System.out.println(menu.getTitle());
			}
		}
		// Any failure while opening or writing the file is printed and swallowed, so the test
		// still passes.
		try {
			OutputFormat format = OutputFormat.createPrettyPrint(); // 美化格式
			XMLWriter output = new XMLWriter(new FileWriter(
					new File("d:\\1111.xml")), format);
			output.write(document);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
