/*
 * Creates three regions with sn and title set. The first goes through update and the other two
 * through save, and then setComplete is called.
 */
package com.pelrodor.core.dao;

import com.lanlerex.core.dao.ISystemRegionDAO;
import com.lanlerex.core.domain.SystemRegion;

public class SystemRegionDAOTest extends JpaDaoTest {
	private ISystemRegionDAO dao;

	public void setDao(ISystemRegionDAO dao) {
		this.dao = dao;
	}
	
	public void testAdd(){
		SystemRegion obj=new SystemRegion();
		obj.setSn("test");
		obj.setTitle("测试");
		SystemRegion obj1=new SystemRegion();
		obj1.setSn("test1");
		obj1.setTitle("测试1");
		SystemRegion obj2=new SystemRegion();
		obj2.setSn("test2");
		obj2.setTitle("测试2");
		dao.update(obj);
		dao.save(obj1);
		dao.save(obj2);
		setComplete();
	}
}
