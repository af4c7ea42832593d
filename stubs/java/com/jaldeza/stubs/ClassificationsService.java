/*
 * Stand-in for the real Classifications web service, which can't be had here. It publishes
 * com.jaldeza.system.ws.ClassificationsPortType with javax.xml.ws.Endpoint on 127.0.0.1 and answers
 * getNomenclature from a small data file (format: stubs/data/nomenclatures.csv): the named
 * nomenclature's elements down to toLevel, named in the asked language, with status "OK", or status
 * "NOT_FOUND" for a nomenclature the file doesn't hold. Started with
 *   mvn -q test-compile exec:java -Dexec.mainClass=com.jaldeza.stubs.ClassificationsService -Dexec.args="8091 stubs/data/nomenclatures.csv"
 * it serves http://127.0.0.1:8091/Classifications until stopped.
 */
package com.jaldeza.stubs;

import com.jaldeza.system.ws.ClassificationsPortType;
import com.jaldeza.system.ws.GetNomenclatureRequest;
import com.jaldeza.system.ws.GetNomenclatureResult;
import com.jaldeza.system.ws.NomenclatureElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

@WebService(serviceName = "Classifications", portName = "ClassificationsPort", targetNamespace = ClassificationsPortType.NAMESPACE,
		endpointInterface = "com.jaldeza.system.ws.ClassificationsPortType")
public class ClassificationsService implements ClassificationsPortType {

	/** Columns: nomenclature, code, parent code, codeExt, dateFrom, dateTo, then one name per language 1, 2, ... */
	private final List<String[]> rows = new ArrayList<>();
	private final DatatypeFactory datatypes;

	public ClassificationsService(Path data) throws IOException, DatatypeConfigurationException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split(";", -1));
			}
		}
		datatypes = DatatypeFactory.newInstance();
	}

	/** Publishes the service at http://127.0.0.1:PORT/Classifications; stop() on the result ends it. */
	public static Endpoint start(int port, Path data) throws IOException, DatatypeConfigurationException {
		return Endpoint.publish("http://127.0.0.1:" + port + "/Classifications", new ClassificationsService(data));
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Classifications stand-in at http://127.0.0.1:" + args[0] + "/Classifications");
		Thread.currentThread().join();
	}

	@Override
	public GetNomenclatureResult getNomenclature(GetNomenclatureRequest request) {
		GetNomenclatureResult result = new GetNomenclatureResult();
		GetNomenclatureResult.Nomenclature nomenclature = new GetNomenclatureResult.Nomenclature();
		Map<Long, Integer> levels = new HashMap<>();
		// code of the last element given under each parent, for the codePrev chain
		Map<Long, Long> lastChild = new HashMap<>();
		int nameColumn = 6;
		if (request.getLanguage() != null && request.getLanguage().matches("[1-9][0-9]{0,3}")) {
			nameColumn += Integer.parseInt(request.getLanguage()) - 1;
		}
		boolean found = false;
		for (String[] row : rows) {
			if (!row[0].equals(request.getRequestArgument())) {
				continue;
			}
			found = true;
			long code = Long.parseLong(row[1]);
			long parent = Long.parseLong(row[2]);
			int level = parent == 0 ? 1 : levels.get(parent) + 1;
			levels.put(code, level);
			if (request.getToLevel() != null && level > request.getToLevel()) {
				continue;
			}
			NomenclatureElement e = new NomenclatureElement();
			e.setCode(code);
			e.setCodeParent(parent);
			e.setCodePrev(lastChild.containsKey(parent) ? lastChild.get(parent) : 0L);
			e.setLevel(level);
			e.setCodeExt(row[3].isEmpty() ? null : row[3]);
			e.setDateFrom(date(row[4]));
			e.setDateTo(date(row[5]));
			// a name missing in the asked language is given in language 1
			e.setName(nameColumn < row.length && !row[nameColumn].isEmpty() ? row[nameColumn] : row[6]);
			nomenclature.getElement().add(e);
			lastChild.put(parent, code);
		}
		result.setStatus(found ? "OK" : "NOT_FOUND");
		result.setNomenclature(found ? nomenclature : null);
		return result;
	}

	private XMLGregorianCalendar date(String value) {
		return value.isEmpty() ? null : datatypes.newXMLGregorianCalendar(value);
	}
}
