package com.jaldeza.system.quartz;

import java.io.Serializable;

/**
 * Резултат, който задачата поставя в JobExecutionContext.setResult; BaseJobListener го записва в
 * историята. Статусът е от класификация SysConstants.CLASSIF_JOB_STATUS.
 */
public class BaseJobResult implements Serializable {

	private static final long serialVersionUID = -7330574096462409263L;

	private int status;
	private String comment;

	public BaseJobResult(int status, String comment) {
		this.status = status;
		this.comment = comment;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
