/*
 * Checks that JAXBHelper writes DTOs to XML and reads them back unchanged, and that Serializator
 * does the same through byte arrays and a file. item builds one SystemClassif whose text contains
 * XML special characters and whose date has no time. assertItem compares all the fields item sets
 * as one string, so a mismatch shows every value at once.
 */
package com.jaldeza.system.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifContainer;
import com.jaldeza.system.db.dto.SystemClassifOpis;

/** JAXBHelper и Serializator: запис и обратно прочитане. */
public class JAXBHelperTest {

	private static SystemClassif item() {
		SystemClassif s = new SystemClassif(10L, 3L, 7L, 1L, 2L, "Текст <&>", "E3", 2);
		s.setDateOt(new GregorianCalendar(2024, 2, 5).getTime());
		return s;
	}

	private static void assertItem(SystemClassif s) {
		assertEquals("Текст <&> 10 3 7 1 2 E3 2 " + new GregorianCalendar(2024, 2, 5).getTime(),
				s.getTekst() + " " + s.getId() + " " + s.getCode() + " " + s.getCodeClassif() + " " + s.getCodePrev() + " "
						+ s.getCodeParent() + " " + s.getCodeExt() + " " + s.getLevelNumber() + " " + s.getDateOt());
	}

	@Test
	public void testXmlRoundTrip() throws Exception {
		// без @XmlRootElement: елементът носи простото име на класа
		String xml = JAXBHelper.objectToXml(item(), false);
		// With false the output is not indented; the root element name is the class's simple name.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"") && xml.contains("<SystemClassif>"));
		// The characters <, & and > in the text must come out as entities and read back as the
		// original text.
		assertTrue(xml, xml.contains("Текст &lt;&amp;&gt;"));
		assertItem(JAXBHelper.xmlToObject(SystemClassif.class, xml));

		SystemClassifContainer c = new SystemClassifContainer();
		c.setUserId(-3L);
		SystemClassifOpis opis = new SystemClassifOpis();
		opis.setId(7L);
		opis.setTekst("Опис");
		c.setClassifications(Arrays.asList(opis));
		xml = JAXBHelper.objectToXml(c, true);
		// true gives indented output with children on new lines four spaces deep; list entries are
		// written as classification elements.
		assertTrue(xml, xml.contains("<SystemClassifContainer>\n    <classification>"));
		SystemClassifContainer back = JAXBHelper.xmlToObject(SystemClassifContainer.class, xml);
		assertEquals(Long.valueOf(-3L), back.getUserId());
		assertEquals("Опис", back.getClassifications().get(0).getTekst());
		assertEquals(Long.valueOf(7L), back.getClassifications().get(0).getId());

		// A null object and blank XML text both give null instead of an exception.
		assertNull(JAXBHelper.objectToXml(null, true));
		assertNull(JAXBHelper.xmlToObject(SystemClassif.class, " "));
		// DTD не се приема
		try {
			JAXBHelper.xmlToObject(SystemClassifContainer.class,
					"<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><SystemClassifContainer><userId>&e;</userId></SystemClassifContainer>");
			fail();
		} catch (javax.xml.bind.JAXBException e) {
			// очаквано
		}
	}

	@Test
	public void testSerializatorRoundTrip() throws Exception {
		assertItem((SystemClassif) Serializator.deSerializeFromBArray(Serializator.serialize2BArray(item())));
		// Null input gives null in both directions, and so does an empty byte array.
		assertNull(Serializator.serialize2BArray(null));
		assertNull(Serializator.deSerializeFromBArray(null));
		assertNull(Serializator.deSerializeFromBArray(new byte[0]));

		// deSerializeFromFile чете винаги filenameKG.ser от работната директория
		File f = new File("filenameKG.ser");
		try {
			// f.getPath() is the bare file name, so the file is written to the same working
			// directory that deSerializeFromFile reads.
			Serializator.serialize2File(item(), f.getPath());
			assertItem((SystemClassif) Serializator.deSerializeFromFile());
		} finally {
			// Deleted in finally, so a later run cannot read a stale file.
			f.delete();
		}
	}
}
