/*
 * JPA entity for one run of a Quartz job in JOB_HISTORY, holding the trigger and job names, the
 * start and end timestamps, a status code, a comment and exception text. The id comes from
 * SEQ_JOB_HISTORY when the row is inserted. For every row, getCodeMainObject returns null and
 * isAuditable returns false, so the entity never names an object code and never reports itself as
 * auditable.
 */
package com.jaldeza.system.db.dto;

import com.jaldeza.system.db.PersistentEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Едно изпълнение на Quartz задача: кога е започнало и завършило и с какъв резултат.
 */
@Entity
@Table(name = "JOB_HISTORY")
public class JobHistory implements PersistentEntity {

	private static final long serialVersionUID = 1920377541136530952L;

	/**
	 * With allocationSize 1, each insert takes the next value from SEQ_JOB_HISTORY and no block of
	 * ids is reserved in advance.
	 */
	@SequenceGenerator(name = "JobHistory", sequenceName = "SEQ_JOB_HISTORY", allocationSize = 1)
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "JobHistory")
	@Column(name = "ID", nullable = false)
	private Long id;

	@Column(name = "TRIGGER_KEY_NAME", length = 200)
	private String triggerKeyName;

	@Column(name = "JOB_KEY_NAME", length = 200)
	private String jobKeyName;

	/**
	 * TIMESTAMP keeps the time of day as well as the date, so startTime and endTime together give
	 * the run's duration.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "START_TIME")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "END_TIME")
	private Date endTime;

	/**
	 * Integer rather than int, so a run whose status was never set is stored as NULL rather than
	 * 0.
	 */
	@Column(name = "STATUS")
	private Integer status;

	@Column(name = "JOB_COMMENT")
	private String comment;

	/**
	 * Stored as plain text. No length is given here, unlike the two key-name columns.
	 */
	@Column(name = "JOB_EXCEPTION")
	private String exception;

	/** Историята на задачите не е код на обект от информационния модел. */
	@Override
	public Long getCodeMainObject() {
		return null;
	}

	/** Историята на задачите сама е журнал, затова не се журналира. */
	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getTriggerKeyName() {
		return triggerKeyName;
	}

	public void setTriggerKeyName(String triggerKeyName) {
		this.triggerKeyName = triggerKeyName;
	}

	public String getJobKeyName() {
		return jobKeyName;
	}

	public void setJobKeyName(String jobKeyName) {
		this.jobKeyName = jobKeyName;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}
}
