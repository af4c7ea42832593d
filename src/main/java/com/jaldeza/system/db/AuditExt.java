package com.jaldeza.system.db;

import com.jaldeza.system.db.dto.SystemJournal;
import com.jaldeza.system.exceptions.DbErrorException;

/**Интерфейс, който маркира генеричния обект, и задължава да се имплементира метод,<p>
 * който връща журнал, попълнен до йерархично ниво, необходимо за журналиране<p>
 *
 */

public interface AuditExt {
	
	/**попълва и връща системен журнал на обекта

	 * @return
	 * @throws DbErrorException
	 */
	public SystemJournal toSystemJournal() throws DbErrorException;

}
