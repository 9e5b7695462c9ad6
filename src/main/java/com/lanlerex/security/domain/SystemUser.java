/*
 * Persistent user entity mapped to the systemuser table that adds real name, phone,
 * instant-messaging and remark fields to User. It carries second-level cache settings and form
 * validation annotations, and toJSonObject hands out a copied instance for JSON output.
 */
package com.lanlerex.security.domain;

import com.pelrodor.container.annonation.Field;
import com.pelrodor.container.annonation.FormPO;
import com.pelrodor.container.annonation.Validator;
import com.pelrodor.util.CommUtil;
import com.pelrodor.web.ajax.IJsonObject;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "systemuser")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@FormPO(disInject = "xxxx")
public class SystemUser extends User implements IJsonObject {
	/**
	 * The form validator caps the trimmed, required value at 30 characters, while the column holds
	 * up to 50.
	 */
	@Field(name = "真实姓名", validator = @Validator(name = "string", value = "blank;trim;max:30", required = true))
	@Column(length = 50)
	private String trueName;

	@Column(length = 100)
	private String tel;

	@Field(name = "即时通讯", validator = @Validator(name = "string", value = "max:30"))
	@Column(length = 100)
	private String im;

	@Column(length = 500)
	private String remark;

	public String getIm() {
		return im;
	}

	public void setIm(String im) {
		this.im = im;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getTrueName() {
		return trueName;
	}

	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Builds a new SystemUser, fills it from this object with CommUtil.shallowCopy and returns
	 * that new instance rather than this entity.
	 */
	@Override
	public SystemUser toJSonObject() {
		SystemUser o = new SystemUser();
		CommUtil.shallowCopy(this, o);
		return o;
	}

}
