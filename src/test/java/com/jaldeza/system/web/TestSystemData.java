package com.jaldeza.system.web;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.utils.JSFUtils;

import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

/**
 * The application bean "systemData" of the test web application. The request parameter "fail"
 * makes reset fail, for the error message of resetFromPage.
 */
@ManagedBean(name = "systemData")
@ApplicationScoped
public class TestSystemData extends BaseSystemData {

	private static final long serialVersionUID = 1L;

	@Override
	public void reset() throws DbErrorException {
		if (JSFUtils.getRequestParameter("fail") != null) {
			throw new DbErrorException("test");
		}
		super.reset();
	}
}
