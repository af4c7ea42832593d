/*
 * Saves a classification description with one translation and three colour items inside one
 * transaction, then reads the classification name and each item's decoded text back through an
 * anonymous BaseSystemData and prints them. On any exception the transaction is rolled back and
 * the exception rethrown. The connection is closed either way, and JPA.shutdown runs only after
 * the output.
 */
package com.jaldeza.example;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.dao.SystemClassifDAO;
import com.jaldeza.system.db.dao.SystemClassifOpisDAO;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.utils.Multilang;

import java.util.Date;

/**
 * The library's example: saves a small classification with three items through the DAOs, then
 * reads it back decoded through a BaseSystemData subclass. The database comes from the
 * hibernate.connection.* system properties (see README.md).
 */
public class ClassificationExample {

	public static void main(String[] args) throws Exception {
		Long lang = 1L;
		SystemClassifOpis opis = new SystemClassifOpis();
		opis.getTranslations().add(new Multilang(0, lang, "Цветове", "Пример"));
		try {
			JPA.getUtil().begin();
			new SystemClassifOpisDAO(-1L).save(opis);
			SystemClassifDAO dao = new SystemClassifDAO(-1L);
			// prev starts at 0, so the first item gets codePrev 0. Each later item takes the code
			// its predecessor holds after saveItem: Зелен points to Червен's code and Син to
			// Зелен's.
			long prev = 0;
			for (String colour : new String[] { "Червен", "Зелен", "Син" }) {
				SystemClassif item = new SystemClassif();
				item.setCodeClassif(opis.getId());
				item.setCodePrev(prev);
				item.getTranslations().add(new Multilang(0, lang, colour, null));
				dao.saveItem(item, new Date(), false);
				prev = item.getCode();
			}
			JPA.getUtil().commit();
		} catch (Exception e) {
			// The rollback undoes the description and any items already saved, and the rethrow
			// keeps the original failure visible to the caller.
			JPA.getUtil().rollback();
			throw e;
		} finally {
			JPA.getUtil().closeConnection();
		}

		BaseSystemData systemData = new BaseSystemData() {
			private static final long serialVersionUID = 1L;
		};
		System.out.println("Classification " + opis.getId() + ": " + systemData.getNameClassification(opis.getId(), lang));
		for (SystemClassif item : systemData.getSysClassification(opis.getId(), null, lang, null)) {
			System.out.println("  " + item.getCode() + " = " + systemData.decodeItem(opis.getId(), item.getCode(), lang, null, null));
		}
		JPA.shutdown();
	}
}
