/*
 * Mapped superclass holding the four audit columns that record who created a row and who last
 * changed it, and when; TrackableDAO fills them in on persist and merge.
 */
package com.jaldeza.system.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class TrackableEntity implements PersistentEntity
{
	private static final long serialVersionUID = -8626605491788322013L;

	@Column(name = "DATE_LAST_MOD")
	private Date dateLastMod;

	@Column(name = "DATE_REG")
	private Date dateReg;

	/**
	 * User ids are Long objects, so these columns stay null until a DAO sets them, and they may
	 * still be null if the DAO has no user id.
	 */
	@Column(name = "USER_LAST_MOD")
	private Long userLastMod;

	@Column(name = "USER_REG")
	private Long userReg;

	public Date getDateLastMod()
	{
		return dateLastMod;
	}

	public Date getDateReg()
	{
		return dateReg;
	}

	public Long getUserLastMod()
	{
		return userLastMod;
	}

	public Long getUserReg()
	{
		return userReg;
	}

	public void setDateLastMod(Date dateLastMod)
	{
		this.dateLastMod = dateLastMod;
	}

	public void setDateReg(Date dateReg)
	{
		this.dateReg = dateReg;
	}

	public void setUserLastMod(Long userLastMod)
	{
		this.userLastMod = userLastMod;
	}

	public void setUserReg(Long userReg)
	{
		this.userReg = userReg;
	}
}
