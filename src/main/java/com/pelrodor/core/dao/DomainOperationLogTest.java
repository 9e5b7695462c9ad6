/*
 * Loads region 2 twice, once through IDomainOperationService by string id and once through
 * ISystemRegionDAO by Long id. It prints the region's children, then appends "1" to its title.
 */
package com.pelrodor.core.dao;

import com.lanlerex.core.dao.ISystemRegionDAO;
import com.lanlerex.core.domain.SystemRegion;
import com.lanlerex.security.service.IDomainOperationService;

public class DomainOperationLogTest extends JpaDaoTest{
	private ISystemRegionDAO dao;
	private IDomainOperationService service;
	public void setDao(ISystemRegionDAO dao) {
		this.dao = dao;
	}
	public void setService(IDomainOperationService service) {
		this.service = service;
	}
	public void testEntityDecode(){
		SystemRegion sr=service.getObject(SystemRegion.class, "2");
		System.out.println(sr.getChildren());
		SystemRegion region=(SystemRegion)dao.get(2l);
		// A title T becomes T1, so the title grows by one character on each run.
		region.setTitle(region.getTitle()+"1");
		setComplete();
	}
}
