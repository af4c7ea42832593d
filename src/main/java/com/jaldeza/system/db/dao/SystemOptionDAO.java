/*
 * Data access for SystemOption entities, with all behaviour inherited from AbstractDAO.
 */
package com.jaldeza.system.db.dao;

import com.jaldeza.system.db.AbstractDAO;
import com.jaldeza.system.db.dto.SystemOption;

public class SystemOptionDAO extends AbstractDAO<SystemOption> {
}
