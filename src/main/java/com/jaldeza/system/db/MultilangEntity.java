/*
 * Mapped superclass that gives an entity a persisted TEKST_KEY linking it to rows in a translation
 * table. Its text, description and translation list are transient, so none of them are stored in
 * the entity's own table.
 */
package com.jaldeza.system.db;

import com.jaldeza.system.utils.Multilang;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlElement;

/**
 * Базов клас за таблици, имащи многоезични полета.
 */
@MappedSuperclass
public abstract class MultilangEntity extends TrackableEntity implements Cloneable
{
	private static final long serialVersionUID = 7768821630553447276L;

	@Transient
	private String tekst;
	
	@Column(name = "TEKST_KEY", nullable = false)
	private long tekstKey;
	
	@Transient
	private String tekstOpi;
	
	@Transient
	private List<Multilang> translations;
	
    public MultilangEntity()
    {
    }

    protected MultilangEntity(String tekst)
	{
		this.tekst = tekst;
	}
	
	public String getTekst()
	{
		return tekst;
	}

	public void setTekst(String tekst)
	{
		this.tekst = tekst;
	}
	
	public long getTekstKey()
	{
		return tekstKey;
	}

	public String getTekstOpi()
	{
		return tekstOpi;
	}

	public void setTekstOpi(String tekstOpi)
	{
		this.tekstOpi = tekstOpi;
	}

	/**
	 * Creates the list lazily, so callers can add entries without a null check; saveTranslations
	 * iterates this list.
	 */
	public List<Multilang> getTranslations()
	{
		if (translations == null)
		{
			translations = new ArrayList<>();
		}
		return translations;
	}

	public void setTekstKey(long tekstKey)
	{
		this.tekstKey = tekstKey;
	}

	@Override
	protected MultilangEntity clone()
		throws CloneNotSupportedException
	{
		// The copy gets its own list, but the Multilang elements are shared; the list must be an
		// ArrayList for the cast to succeed.
		MultilangEntity t = (MultilangEntity) super
			.clone();
		if (translations != null)
		{
			t.translations = (List) ((ArrayList) translations)
				.clone();
		}
		return t;
	}

	boolean isTranslationsEmpty()
	{
		// Unlike the getter, this check never creates the list.
		return translations == null || translations.size() == 0;
	}
	
	@XmlElement(name = "translations")
	void setTranslations(List<Multilang> translations)
	{
		this.translations = translations;
	}
}
