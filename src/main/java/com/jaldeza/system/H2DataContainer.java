package com.jaldeza.system;

import com.jaldeza.system.db.dto.SyslogicListEntity;
import com.jaldeza.system.db.dto.SyslogicListOpisEntity;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.utils.DateUtils;
import com.jaldeza.system.utils.Multilang;
import com.jaldeza.system.utils.SearchUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Кеш на класификации, описания на класификации и логически списъци в H2 база данни в паметта.
 */
public class H2DataContainer implements Serializable {


	private static final long serialVersionUID = 9207121155211472466L;
	private static final Logger LOGGER = LoggerFactory.getLogger(H2DataContainer.class);


	/**
	 * The named in-memory database is shared by every connection in the JVM that uses this URL.
	 * LOCK_MODE=0 turns table locking off, and AUTOCOMMIT=ON makes each statement commit on its
	 * own.
	 */
	private String connectionString = "jdbc:h2:mem:krasig_db;DB_CLOSE_DELAY=-1;LOG=0;CACHE_SIZE=131072;LOCK_MODE=0;AUTOCOMMIT=ON";
	private final String h2user = "";
	private final String h2pass = "";
	/**
	 * A java.sql.Connection is not Serializable, so it is left out of serialisation; getConnection
	 * opens it again after deserialisation.
	 */
	private transient Connection connection = null;

	/**
	 * Map<codeClassif, Map<lang, true>>. Contains the classifications and translations loaded in H2.<br>
	 * Used to check if classification with code and  lang  is loaded.
	 * If the key is not present at all - not loaded.
	 */
	private static HashMap<Long,HashMap<Long,Boolean>> loadedClassif = new HashMap<Long,HashMap<Long,Boolean>>();


	/**
	 * Инициализация на H2 базата данни - database.
	 * @throws DbErrorException 
	 */
	public boolean init() throws DbErrorException {

		LOGGER.info("Initializing H2 DataBase");
		
		Statement stmt =  null;
		PreparedStatement prepareStatement =  null;

		try {
						
			// Only ADM_SYSTEM_CLASSIF is checked. If it exists, the method returns true and
			// assumes the other tables exist too.
			String initSelect = "SELECT count(*) cnt FROM INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'ADM_SYSTEM_CLASSIF'";
			LOGGER.debug("Check if tables already exist: "+initSelect);

			prepareStatement = getConnection().prepareStatement(initSelect);

			ResultSet rset = prepareStatement.executeQuery();

			if(rset.next()) {

				Long cnt = rset.getLong(1);
				if(cnt!=null && cnt > 0L) {

					// таблиците вече съществуват
					return true;

				}

			}
								
			
			String sqlSytemClassif = 
					"CREATE TABLE " +
					"  KRASIG_DB.PUBLIC.ADM_SYSTEM_CLASSIF  ( " +   
					"  	  ID  			BIGINT NOT NULL, " +
					"  	  CODE        	BIGINT NOT NULL, " +
					"  	  CODE_CLASSIF	BIGINT NOT NULL, " +
					"  	  LEVEL_NUMBER	INTEGER NOT NULL, "+
					"  	  CODE_PARENT 	BIGINT NOT NULL,  " +    
					"\tCODE_PREV   	BIGINT NOT NULL, " +
					"  	  TEKST       	VARCHAR(2000) NOT NULL, " +
					"  	  DATE_OT     	DATE NOT NULL,   " +
					"  	  DATE_DO     	DATE NULL, "+
					"  	  IND_CHILD   	INTEGER NULL, " +
					"  	  CODE_EXT    	VARCHAR(500) NULL,   " +
					"  	  LANG        	INTEGER NOT NULL,   " +
					"  	  DOP_INFO      VARCHAR(500) NULL ,   " +
					"  	  DATE_REG		TIMESTAMP NULL,   " +
					"  	  DATE_LAST_MOD		TIMESTAMP NULL,   " +
	            	"\t  PRIMARY KEY (ID,CODE_CLASSIF, LANG, DATE_OT)  " +
					")";

			stmt = getConnection().createStatement();
			stmt.execute(sqlSytemClassif);
			
			
			// INDEXES
			String createIndex="CREATE INDEX ON ADM_SYSTEM_CLASSIF (CODE_CLASSIF,TEKST)";
			stmt.execute(createIndex);
			
			createIndex="CREATE INDEX ON ADM_SYSTEM_CLASSIF (CODE_CLASSIF)";
			stmt.execute(createIndex);
			
			createIndex="CREATE INDEX ON ADM_SYSTEM_CLASSIF (CODE_CLASSIF,CODE)";
			stmt.execute(createIndex);
			
			
			
			sqlSytemClassif = 
					"CREATE TABLE " +
					"  KRASIG_DB.PUBLIC.SYSTEM_CLASSIF_OPIS  ( " +  
					"  	  ID  				INTEGER NOT NULL, " +
					"  	  LINEAR			INTEGER NOT NULL, " +
					"  	  LEVEL_EXPAND 		INTEGER NOT NULL, " +     
					"  	  CACHE_STARTUP 	INTEGER NOT NULL, " +     
					"  	  ABC_SORT 			INTEGER NOT NULL, " +     
					"  	  DYNAMIC 			INTEGER NOT NULL, " +
					"  	  DYNAMIC_METHOD 	VARCHAR(500) NULL, " +     
					"  	  USER_EDITABLE 	INTEGER NOT NULL, " +     
					"  	  LOGICAL 			INTEGER NOT NULL, " + 
					"  	  EXTERNAL 			INTEGER NOT NULL, " +     
					"  	  USER_REG 			INTEGER NULL, " +     
					"  	  USER_LAST_MOD		INTEGER NULL, "+   
					"  	  DATE_REG     		DATE NULL, " + 
					"  	  DATE_LAST_MOD		DATE NULL, "+
					"	   LOGICAL_SOURCE_ID INTEGER NULL, " +     
					"  	  LANG	 			INTEGER NOT NULL, " +  
					"  	  TEKST	 		 	VARCHAR(500) NULL, " +     
					"  	  NUM_CODE_EXT 			INTEGER NOT NULL, " +     
					"  	  AIS_ID INTEGER NULL, " +
	            	"\t  PRIMARY KEY (ID, LANG)  " +
					")";

			stmt.execute(sqlSytemClassif);
			
			createIndex="CREATE INDEX ON SYSTEM_CLASSIF_OPIS (id,lang)";
			stmt.execute(createIndex);
			
			sqlSytemClassif = 
					"CREATE TABLE " +
					"  KRASIG_DB.PUBLIC.LIST_OPIS  ( " +
					"  	  ID  		INTEGER NOT NULL, " +					
					"  	  LANG	 	INTEGER NOT NULL, " +
					"  	  ID_VOD	INTEGER NOT NULL, " +
					"  	  ID_POD	INTEGER NOT NULL, " +
					"  	  TEKST	 	VARCHAR(500) NULL, " +     	            	
					"\t  PRIMARY KEY (ID, LANG)  " +
					")";

			stmt.execute(sqlSytemClassif);
			
			createIndex="CREATE INDEX ON LIST_OPIS (id,lang)";
			stmt.execute(createIndex);
			
			sqlSytemClassif = 
					"CREATE TABLE " +
					"  KRASIG_DB.PUBLIC.LOGIC_LIST  ( " +
					"  	  ID  			INTEGER NOT NULL, " +
					"  	  CODE_LIST		INTEGER NOT NULL, " +
					"  	  CODE_VOD		INTEGER NOT NULL, " +
					"  	  CODE_CLASSIF_VOD  INTEGER NOT NULL, " +
					"  	  CODE_POD 		INTEGER NOT NULL,  " +    
					"  	  CODE_CLASSIF_POD  INTEGER NOT NULL, " +
					"  	  DATE_OT     	DATE NOT NULL,   " +
					"  	  DATE_DO     	DATE NULL, "+
					"\t  PRIMARY KEY (ID)  " +
            	    ")";

			stmt.execute(sqlSytemClassif);
			
			// INDEXES
			createIndex="CREATE INDEX ON SYSTEM_CLASSIF_OPIS (id,lang)";
			stmt.execute(createIndex);
			

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);
			
		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при инициализация на H2 базата !", e);
			
		} finally {

			try {
				if(stmt!=null){
					stmt.close();
				}
			} catch (SQLException e) {
				LOGGER.error("Error when closing connection resultSet to H2 Database", e);
			}
			silentClose(prepareStatement);

		}

		// false means the tables were created in this call, and true means they were already
		// there.
		return false;

	}


	/**
	 * Добавя класификация и нейните елементи в H2 database.
	 * @param codeClassif -> код на класификацията.
	 * @param lang -> id на езика
	 * @param classif -> елементите и в класификацията.
	 * @throws DbErrorException 
	 */
	public void addSystemClassif(Long codeClassif,Long lang, List<SystemClassif> classif) throws DbErrorException {

		LOGGER.debug("addSystemClassif(codeClassif="+codeClassif+", classif.size="+classif.size());

		PreparedStatement stm =  null;
		SystemClassif tmpSystemClassif = null;
		
		try {

			String sqlSytemClassif = 
					"INSERT INTO "
					+"ADM_SYSTEM_CLASSIF(ID, CODE, CODE_CLASSIF, LEVEL_NUMBER, CODE_PARENT, CODE_PREV, TEKST, "
					+ "DATE_OT, DATE_DO, CODE_EXT, DOP_INFO, LANG, DATE_REG, DATE_LAST_MOD)"
					+"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			//clean up
			String sqlDelete = "DELETE FROM ADM_SYSTEM_CLASSIF WHERE CODE_CLASSIF = ? and lang = ?";
			stm = getConnection().prepareStatement(sqlDelete);
			stm.setLong(1, codeClassif);
			stm.setLong(2, lang);
			stm.execute();

			for(SystemClassif item:classif) {
				
				if(LOGGER.isDebugEnabled()) {
					tmpSystemClassif = item;
				}

				// A new statement is prepared for every item; the one before it is closed first.
				silentClose(stm);
				stm = getConnection().prepareStatement(sqlSytemClassif);

				stm.setLong(1, item.getId());
				stm.setLong(2, item.getCode());
				stm.setLong(3, item.getCodeClassif());
				stm.setLong(4, item.getLevelNumber());
				stm.setLong(5, item.getCodeParent());
				stm.setLong(6, item.getCodePrev());
				
				if(item.getTekst()==null) {
					
					// TEKST is NOT NULL, so a null text is stored as a fixed placeholder.
					stm.setString(7, "Няма въведен текст!");
					
				} else {
					
					stm.setString(7, item.getTekst());
					
				}
				
				// getDateOt must not be null: the column is NOT NULL and getTime would throw
				// first.
				stm.setDate(8, new Date(item.getDateOt().getTime()));

				if(item.getDateDo()==null) {

					stm.setNull(9, java.sql.Types.DATE);

				} else {

					stm.setDate(9, new Date(item.getDateDo().getTime()));

				}

				if(item.getCodeExt()==null) {

					stm.setNull(10, java.sql.Types.VARCHAR);

				} else {

					stm.setString(10, item.getCodeExt());

				}

				if(item.getDopInfo()==null) {

					stm.setNull(11, java.sql.Types.VARCHAR);

				} else {

					stm.setString(11, item.getDopInfo());

				}

				stm.setLong(12, lang);

				if(item.getDateReg() != null) {

					stm.setTimestamp(13, new Timestamp(item.getDateReg().getTime()));

				} else {

					stm.setNull(13, java.sql.Types.TIMESTAMP);

				}

				if(item.getDateLastMod() != null) {
					stm.setTimestamp(14, new Timestamp(item.getDateLastMod().getTime()));
				} else {
					stm.setNull(14, java.sql.Types.TIMESTAMP);
				}

				stm.execute();
			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);

			
			if(tmpSystemClassif != null) {

				LOGGER.error("Problems with position:{}", tmpSystemClassif);

			}

			throw new DbErrorException("Грешка при добавяне на класификация в H2 базата !", e);

		} finally {

			silentClose(stm);

		}

		// The language is recorded as loaded only after every insert has succeeded. A failed load
		// leaves it marked as not loaded.
		HashMap<Long,Boolean> map = loadedClassif.get(codeClassif);
		
		if(map == null) {
			map = new HashMap<Long,Boolean>();
		}
				
		map.put(lang, true);		
		loadedClassif.put(codeClassif, map);
	}



	/**
	 * Извлича всички елементи, които принадлежат на класификация,
	 * която е валидна в дадена дата, получен като параметър.
	 * @param codeClassif - код на класификация.
	 * @param lang - език на класификацията.
	 * @param dat - дата на валидност на класификацията.
	 * @return списък с елементи от класификацията, валидни в тази дата.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getSystemClassif(Long codeClassif, long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("getSystemClassif(codeClassif:"+codeClassif+",lang="+lang+",dat="+dat+")");

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			if(dat==null) {

				dat = new java.util.Date();

			}

			//нулиране на часа от датата
			dat = DateUtils.startDate(dat);

			String sqlSytemClassif = 
					"SELECT ID, CODE, CODE_CLASSIF, LEVEL_NUMBER, CODE_PARENT, CODE_PREV, TEKST, DATE_OT, DATE_DO, CODE_EXT, DOP_INFO "
					+ " FROM ADM_SYSTEM_CLASSIF WHERE "
					+ " CODE_CLASSIF = ? and LANG = ? AND DATE_OT <= ? "
					+ " AND (DATE_DO IS NULL OR DATE_DO > ?)"
					+ " ORDER BY LEVEL_NUMBER";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			prepareStatement.setLong(2, lang);
			prepareStatement.setDate(3,new Date(dat.getTime()));
			prepareStatement.setDate(4,new Date(dat.getTime()));

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				classif.add(new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11)));

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());
		
		return classif;
	}


	/**
	 * Извлича всички елементи на класификация, валидни в дадена дата, получена като параметър,
	 * с текстовете на съответните елементи от родителската класификация на посочения език.
	 * @param codeClassif - код на класификация.
	 * @param codeParentClassif - код на класификацията, от която се взимат текстовете.
	 * @param lang - език на класификацията.
	 * @param dat - дата на валидност на класификацията.
	 * @return списък с елементи от класификацията, валидни в тази дата.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getLogicalSystemClassif(Long codeClassif, Long codeParentClassif, long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("getSystemClassif(codeClassif:"+codeClassif+",lang="+lang+",dat="+dat+")");

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			if(dat==null) {

				dat = new java.util.Date();

			}

			//нулиране на часа от датата
			dat = DateUtils.startDate(dat);

			String sqlSytemClassif = 
					"SELECT T1.ID, T1.CODE, T1.CODE_CLASSIF, T1.LEVEL_NUMBER, T1.CODE_PARENT, T1.CODE_PREV, T2.TEKST, T1.DATE_OT, T1.DATE_DO, T1.CODE_EXT, T2.DOP_INFO  "
					+"	FROM ADM_SYSTEM_CLASSIF T1, ADM_SYSTEM_CLASSIF T2 "
					+"  WHERE  "
					+"	T1.CODE = T2.CODE AND "
					+"    		T1.LANG = T2.LANG AND     "  
					+"  	T1.CODE_CLASSIF = ? AND "
					+"			T1.DATE_OT <= ?  AND " 
					+"			(T1.DATE_DO IS NULL OR T1.DATE_DO > ?) AND "
					+"  		T2.CODE_CLASSIF = ? and "
					+"			T2.LANG = ? AND "
					+"			T2.DATE_OT <= ?  AND "
					+"			(T2.DATE_DO IS NULL OR T2.DATE_DO > ?)  "
					+" ORDER BY T1.LEVEL_NUMBER";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			prepareStatement.setDate(2,new Date(dat.getTime()));
			prepareStatement.setDate(3,new Date(dat.getTime()));
			prepareStatement.setLong(4, codeParentClassif);
			prepareStatement.setLong(5, lang);
			prepareStatement.setDate(6,new Date(dat.getTime()));
			prepareStatement.setDate(7,new Date(dat.getTime()));

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				classif.add(new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11)));

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());

		return classif;

	}


	/**
	 * Извлича всички полета от елемента от класификация, валидна в дадена дата, по съответен код.
	 * @param codeClassif - код на класификацията.
	 * @param code -> код на елемента от класификацията.
	 * @param lang -> код на езика
	 * @param dat - дата на валидност на класификацията.
	 * @return <code>SystemClassif</code> намереният елемент в класификацията или <code>null</code> ако елемента не е намерен.
	 * @throws DbErrorException 
	 */
	public SystemClassif decodeFull(Long codeClassif, Long code, Long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("decodeFull(codeClassif="+codeClassif+", code="+code+")");

		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			//нулиране на часа от датата
			dat = DateUtils.startDate(dat);

			String sqlSytemClassif = 
					"SELECT ID, CODE, CODE_CLASSIF, LEVEL_NUMBER, CODE_PARENT, CODE_PREV, TEKST, DATE_OT, DATE_DO, CODE_EXT, DOP_INFO "
					+"FROM ADM_SYSTEM_CLASSIF WHERE  CODE_CLASSIF = ? and CODE = ?"
					+" and LANG = ? AND DATE_OT <= ?  AND (DATE_DO IS NULL OR DATE_DO > ?)";

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			prepareStatement.setLong(2, code);
			prepareStatement.setLong(3, lang);
			prepareStatement.setDate(4, new Date(dat.getTime()));
			prepareStatement.setDate(5, new Date(dat.getTime()));

			rset = prepareStatement.executeQuery();

			if(rset.next()) {

				return new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11));

			} 

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при разкодиране на значение от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		return null;
	}



	/**
	 * Извлича полето TEKST от елемента от класификация, който е валиден по критерии (дата и код).
	 * Ако няма валиден в датата запис, се връща текстът на последния намерен запис.
	 * @param codeClassif -> код на класификацията.
	 * @param code код на елемента от класификацията.
	 * @param lang - Език за разкодиране на контролирани полета(bg...)
	 * @param dat - дата на валидност на класификацията.
	 * @return <code>String</code> TEKST от намереният елемент в класификацията или текст, че кода не е намерен ако елемента не е намерен.
	 * @throws DbErrorException 
	 */
	public String decode(Long codeClassif, Long code, Long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("decode(codeClassif="+codeClassif+", code="+code+")");

		String rez = "Ненамерено значение !!! ("+code+")";

		// With any null argument no query runs, and the "not found" text holding the code is
		// returned.
		if(codeClassif != null && code != null && lang != null && dat != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				//нулиране на часа от датата
				dat = DateUtils.startDate(dat);

				String sqlSytemClassif = 
						"SELECT TEKST, DATE_OT, DATE_DO  FROM ADM_SYSTEM_CLASSIF WHERE  "
						+" CODE_CLASSIF = ? and CODE = ? and LANG = ? order by DATE_OT";

				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

				prepareStatement.setLong(1, codeClassif);
				prepareStatement.setLong(2, code);
				prepareStatement.setLong(3, lang);

				rset = prepareStatement.executeQuery();

				boolean found = false;
				String lastTekst = null;
				while(rset.next()) {
					lastTekst = rset.getString("TEKST");
					java.util.Date dateOt = rset.getDate("DATE_OT");
					java.util.Date dateDo = rset.getDate("DATE_DO");
					
					// A row matches when its DATE_OT is on or before the date and its DATE_DO is
					// null or after the date, as DATE_DO > date in the SQL queries of this class.
					if (dateOt.getTime() <= dat.getTime() && (dateDo == null || dateDo.getTime() > dat.getTime())){
						rez = lastTekst;
						found = true;
						break;
					}
					// Rows come back ordered by DATE_OT, so when no row is valid on the date, rez
					// ends up holding the text of the latest non-null row. For example, rows valid
					// 2001–2005 and 2006–2010 asked for 2015 give the second row's text.
					if (!found && lastTekst != null){
						rez = lastTekst;
					}
				}

			} catch (ClassNotFoundException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при разкодиране на значение от H2 базата !", e);

			} finally {

				silentClose(rset);
				silentClose(prepareStatement);

			}


		}

		// The result is trimmed, so a stored text with surrounding spaces decodes without them.
		if (rez != null){
			rez = rez.trim();
		}
		return rez;

	}


	/**
	 * Извлича полето TEKST от елемента от класификация, който е валиден по критерии (дата и външен код).
	 * @param codeClassif -> код на класификацията.
	 * @param codeExt външен код на елемента от класификацията.
	 * @param lang - Език за разкодиране на контролирани полета(bg...)
	 * @param dat - дата на валидност на класификацията.
	 * @return <code>String</code> TEKST от намереният елемент в класификацията или текст, че кода не е намерен ако елемента не е намерен.
	 * @throws DbErrorException 
	 */
	public String decodeByExtCode(Long codeClassif, String codeExt, Long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("decode(codeClassif="+codeClassif+", codeExt="+codeExt+")");

		String rez = "Ненамерено значение !!! ("+codeExt+")";

		if(codeClassif != null && codeExt != null && lang != null && dat != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				//нулиране на часа от датата
				dat = DateUtils.startDate(dat);

				String sqlSytemClassif = 
						"SELECT TEKST  FROM ADM_SYSTEM_CLASSIF WHERE  "
								+" CODE_CLASSIF = ? and CODE_EXT = ? and LANG = ? AND DATE_OT <= ?  AND (DATE_DO IS NULL OR DATE_DO > ?)";

				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

				prepareStatement.setLong(1, codeClassif);
				prepareStatement.setString(2, codeExt);
				prepareStatement.setLong(3, lang);
				prepareStatement.setDate(4, new Date(dat.getTime()));
				prepareStatement.setDate(5, new Date(dat.getTime()));

				rset = prepareStatement.executeQuery();

				if(rset.next()) {

					rez = rset.getString("TEKST");

				}

			} catch (ClassNotFoundException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при разкодиране на значение от H2 базата !", e);

			} finally {

				silentClose(rset);
				silentClose(prepareStatement);

			}

		}

		return rez != null ? rez.trim() : rez;

	}



	/**
	 * Връща всички елементи на класификацията, валидни в дадената дата, ако елементът
	 * с посочения код съществува. Ако елементът не е намерен, списъка е празен.
	 * @param codeClassif -> код на класификация.
	 * @param code -> на конкретни стойности за елемента.
	 * @param lang - Език за разкодиране на контролирани полета(bg...)
	 * @param dat -> дата на валидност. 
	 * @return списък с елементите на класификацията.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getParents(Long codeClassif, Long code, Long lang, java.util.Date dat) throws DbErrorException {

		// The whole valid classification is returned once the element exists on the date. No
		// filtering by parent is done here.
		ArrayList<SystemClassif> classif = getSystemClassif(codeClassif, lang, dat);

		// decodeFull requires a non-null date. A null dat passes getSystemClassif but may fail
		// here, depending on DateUtils.startDate.
		SystemClassif sitem = decodeFull(codeClassif, code, lang, dat);

		if(classif!=null && sitem != null) {

			return classif;

		}

		return new ArrayList<SystemClassif>();
	}


	/**
	 * Връща всички елементи на класификацията, валидни в дадената дата, ако елементът
	 * с посочения код съществува. Ако елементът не е намерен, списъка е празен.
	 * @param codeClassif -> код на класификация.
	 * @param code -> на конкретни стойности за елемента.
	 * @param lang - Език за разкодиране на контролирани полета(bg...).
	 * @param dat -> дата на валидност.
	 * @return списък с елементите на класификацията.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getChildren(Long codeClassif, Long code, Long lang, java.util.Date dat) throws DbErrorException {

		// This returns exactly what getParents returns: the whole valid classification, or an
		// empty list if the element is absent.
		ArrayList<SystemClassif> classif = getSystemClassif(codeClassif, lang, dat);

		SystemClassif sitem = decodeFull(codeClassif, code, lang, dat);

		if(classif!=null && sitem != null) {

			return classif;

		}

		return new ArrayList<SystemClassif>();
	}

	

	/**
	 * Извлича списък с всички непосредствени наследници 
	 * на елемента, посочен в подадените като параметри данни кодове.
	 * Ако няма такива, списъка остава празен.
	 * @param codeClassif -> код на класификация.
	 * @param code -> на конкретни стойности за елемента.
	 * @return списък с директно намерените наследници.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getChildrenOnNextLevel(Long codeClassif, Long code, Long lang, java.util.Date dat) throws DbErrorException {

		LOGGER.debug("getSystemClassif(codeClassif:"+codeClassif+",lang="+lang+",dat="+dat+")");

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			if(dat==null) {

				dat = new java.util.Date();

			}

			//нулиране на часа от датата
			dat = DateUtils.startDate(dat);			

			String sqlSytemClassif = 
					"SELECT ID, CODE, CODE_CLASSIF, LEVEL_NUMBER, CODE_PARENT, CODE_PREV, TEKST, DATE_OT, DATE_DO, CODE_EXT, DOP_INFO " +
							"FROM ADM_SYSTEM_CLASSIF WHERE  CODE_PARENT = ? AND CODE_CLASSIF = ? and LANG = ? AND DATE_OT <= ? " +
							"AND (DATE_DO IS NULL OR DATE_DO > ?) ORDER BY LEVEL_NUMBER";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, code);
			prepareStatement.setLong(2, codeClassif);
			prepareStatement.setLong(3, lang);
			prepareStatement.setDate(4, new Date(dat.getTime()));
			prepareStatement.setDate(5, new Date(dat.getTime()));

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				classif.add(new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11)));

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());
		
		return classif;
	}

	
	/**
	 * Извлича всички съществуващи таблици в H2 базата чрез "show tables".
	 * @return <code>ArrayList List of all existing table names and their schema</code>
	 * @throws DbErrorException 
	 */
	public ArrayList<String[]> getAlltables() throws DbErrorException {

		ArrayList<String[]> res = new ArrayList<String[]>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			prepareStatement = getConnection().prepareStatement("show tables");

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				res.add(new String[] {rset.getString(1),rset.getString(2)});

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error("Не се намира org.h2.Driver драйвер !"+e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error("Грешка при извличане на списък на таблици !"+e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на списък на таблици !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		return res;

	}



	/*
	 * Търси елементите на класификация, чийто текст започва с подадения текст.
	 * @param codeClassif -> код на класификацията.
	 * @param txt - подадения за търсене текст.
	 * @return ArrayList<Object[]> - масива с данни (код, текст)
	 * @throws DbErrorException 
	 */
	public ArrayList<Object[]> searchInClassif(Long codeClassif, String txt) throws DbErrorException {

		LOGGER.debug("searchInClassif(codeClassif="+codeClassif+", txt="+txt+")");

		ArrayList<Object[]> result = new ArrayList<Object[]>();

		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = 
					"SELECT code,tekst FROM ADM_SYSTEM_CLASSIF WHERE  CODE_CLASSIF = ? and upper(tekst) like ?";

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			// This is a prefix search, case-insensitive through upper(tekst) and toUpperCase. It
			// has no date or language filter, so rows for every language and period are returned.
			// A null txt throws NullPointerException before the query runs.
			prepareStatement.setString(2, txt.toUpperCase() + "%");

			rset = prepareStatement.executeQuery();

			while(rset.next()) {

				result.add(new Object[]{rset.getLong(1),rset.getString(2)});

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при разкодиране на значение от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		return result;

	}


	/**
	 * Извлича всички елементи, които принадлежат на класификация, независимо от датите на валидност.
	 * @param codeClassif - код на класификация.
	 * @param lang - език на класификацията.
	 * @return списък с всички елементи от класификацията.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getFullSystemClassif(Long codeClassif, long lang) throws DbErrorException {

		LOGGER.debug("getFullSystemClassif(codeClassif:"+codeClassif+",lang="+lang);

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = 
					"SELECT ID, CODE, CODE_CLASSIF, LEVEL_NUMBER, CODE_PARENT, CODE_PREV, TEKST, DATE_OT, DATE_DO, CODE_EXT, DOP_INFO "
					+ " FROM ADM_SYSTEM_CLASSIF WHERE "
					+ " CODE_CLASSIF = ? and LANG = ?  ORDER BY LEVEL_NUMBER";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			prepareStatement.setLong(2, lang);

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				classif.add(new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11)));

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());
		return classif;
	}
	
	
	/**
	 * Проверявана, дали класификацията е заредена в кеша, по даден код на класификация и език
	 * на класификацията. 
	 * @param codeClassif - код на класификацията.
	 * @param lang - език
	 * @return   <code>true</code>  Ако класификацията е заредена; в противен  <code>false</code>
	 * @throws DbErrorException 
	 */
	public boolean isClassifLoaded(Long codeClassif, Long lang) throws DbErrorException {	
		
		LOGGER.debug("Checking for classif: codeClassif="+codeClassif+", lang="+lang);
		
		// Only the in-memory map is consulted. Rows put into the table by other means do not count
		// as loaded.
		if(loadedClassif.get(codeClassif) == null) {
			return false;
		} else {
			if(loadedClassif.get(codeClassif).get(lang) == null) {
				return false;
			} else {
				return true;
			}
		}		
	}

	/**
	 * Добавя нов списък опис от класификации.
	 * @param allOpis дефиниции на класификации.
	 * @throws DbErrorException 
	 */
	public void addOpisClassif(List<SystemClassifOpis> allOpis) throws DbErrorException {

		LOGGER.debug("Starting addOpisClassif. Number of items:" + allOpis.size());

		PreparedStatement prepareStatement =  null;

		try {
			String sqlSytemClassif = 
					"INSERT INTO "
							+"SYSTEM_CLASSIF_OPIS(ID, LINEAR, LEVEL_EXPAND, CACHE_STARTUP, ABC_SORT, DYNAMIC, DYNAMIC_METHOD, EXTERNAL, USER_EDITABLE, LOGICAL, USER_REG, DATE_REG, USER_LAST_MOD," +
							"DATE_LAST_MOD ,LOGICAL_SOURCE_ID, LANG, TEKST, NUM_CODE_EXT, AIS_ID)"
							+"VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			// The whole table is replaced on every call, whatever list is passed. An empty list
			// leaves the table empty.
			prepareStatement = getConnection().prepareStatement("DELETE FROM SYSTEM_CLASSIF_OPIS");

			prepareStatement.execute();

			for(SystemClassifOpis item : allOpis) {

				for(Multilang trans : item.getTranslations()) {

					silentClose(prepareStatement);
					prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

					prepareStatement.setLong(1, item.getId());				
					prepareStatement.setBoolean(2, item.isLinear());				
					prepareStatement.setLong(3, item.getLevelExpand());				
					prepareStatement.setBoolean(4, item.isCacheStartup());				
					prepareStatement.setBoolean(5, item.isAbcSort());				
					prepareStatement.setBoolean(6, item.isDynamic());

					if(item.getDynamicMethod() !=null) {
						prepareStatement.setString(7, item.getDynamicMethod());		
					} else {
						prepareStatement.setNull(7, java.sql.Types.VARCHAR);		
					}

					prepareStatement.setBoolean(8, item.isExternal());				
					prepareStatement.setBoolean(9, item.isUserEditable());				
					prepareStatement.setBoolean(10, item.isLogical());

					if(item.getUserReg() !=null) {
						prepareStatement.setLong(11, item.getUserReg());				
					} else {
						prepareStatement.setNull(11, java.sql.Types.NUMERIC);				
					}

					if(item.getDateReg() !=null) {
						prepareStatement.setDate(12, new  Date(item.getDateReg().getTime()));		
					} else {
						prepareStatement.setNull(12, java.sql.Types.DATE);
					}

					if(item.getUserLastMod() !=null) {
						prepareStatement.setLong(13, item.getUserLastMod());
					} else {
						prepareStatement.setNull(13,java.sql.Types.NUMERIC);
					}

					if(item.getDateLastMod() !=null) {
						prepareStatement.setDate(14, new  Date(item.getDateLastMod().getTime()));		
					} else {
						prepareStatement.setNull(14, java.sql.Types.DATE);
					}

					if(item.getLogicalSourceId() != null) {
						prepareStatement.setLong(15, item.getLogicalSourceId());
					} else {
						prepareStatement.setNull(15, java.sql.Types.NUMERIC);
					}

					prepareStatement.setLong(16, trans.getLang());
					prepareStatement.setString(17, trans.getTekst());
					prepareStatement.setBoolean(18, item.isNumCodeExt());

					if(item.getAisId() != null) {

						prepareStatement.setLong(19, item.getAisId());

					} else {

						prepareStatement.setNull(19, java.sql.Types.NUMERIC);

					}

					prepareStatement.execute();
				}

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при добавяне на описание на класификация в H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}
	}


	/**
	 * Добавя нов списък опис от логически списъци.
	 * @param allOpisL описания на логическите списъци.
	 * @throws DbErrorException 
	 */
	public void addOpisList(List<SyslogicListOpisEntity> allOpisL) throws DbErrorException {

		LOGGER.debug("Starting addOpisList. Number of items:" + allOpisL.size());

		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = 
					"INSERT INTO "
							+"LIST_OPIS (ID, LANG, TEKST, ID_VOD, ID_POD) VALUES(?,?,?,?,?)";

			// Every list description is removed before the new ones are inserted.
			prepareStatement = getConnection().prepareStatement("DELETE FROM LIST_OPIS");

			prepareStatement.execute();

			for(SyslogicListOpisEntity item : allOpisL) {

				for(Multilang trans : item.getTranslations()) {

					silentClose(prepareStatement);
					prepareStatement = getConnection().prepareStatement(sqlSytemClassif);
					
					prepareStatement.setLong(1, item.getId());
					prepareStatement.setLong(2, trans.getLang());
					prepareStatement.setString(3, trans.getTekst());	
					prepareStatement.setLong(4, item.getCodeClassifVod());	
					prepareStatement.setLong(5, item.getCodeClassifPod());

					prepareStatement.execute();
				}

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при добавяне на описание на логически списъци в H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}
	}


	/**
	 * Извлича списъка с всички дефинирани класификации.
	 * @param lang - език
	 * @return списък с всички класификации.
	 * @throws DbErrorException 
	 */
	public List<SystemClassifOpis> getAllOpisClassif(Long lang, Long aisId) throws DbErrorException {

		LOGGER.debug("getAllOpisClassif(lang="+lang+")");

		List<SystemClassifOpis> all = new ArrayList<SystemClassifOpis>();

		if(lang != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {
				// при подаден aisId се филтрира и сортира така, че
				// класификациите за този АИС да са най-отгоре.

				StringBuilder sqlSytemClassif = new StringBuilder();			
				sqlSytemClassif.append("SELECT ID, LINEAR, LEVEL_EXPAND, CACHE_STARTUP, ABC_SORT, DYNAMIC, DYNAMIC_METHOD, EXTERNAL,"
												+ " USER_EDITABLE, LOGICAL, USER_REG, DATE_REG, USER_LAST_MOD, DATE_LAST_MOD, "
												+ "LOGICAL_SOURCE_ID, LANG, TEKST FROM SYSTEM_CLASSIF_OPIS WHERE LANG = ?");
				
				if(aisId != null) {
					// Rows whose AIS_ID is 1 are always included next to the requested AIS_ID.
					// Sorting AIS_ID descending puts the larger id first, which places the
					// requested AIS above the shared rows only when aisId is greater than 1.
					sqlSytemClassif.append(" AND (AIS_ID = ? OR AIS_ID = 1)");
					sqlSytemClassif.append(" ORDER BY AIS_ID DESC, TEKST");
				} else {
					sqlSytemClassif.append(" ORDER BY ID");
				}
	
				prepareStatement = getConnection().prepareStatement(sqlSytemClassif.toString());
				prepareStatement.setLong(1, lang);
		
				if(aisId != null) {
						prepareStatement.setLong(2, aisId);
				}
	
				rset = prepareStatement.executeQuery();
	
				while(rset.next()) {
	
					SystemClassifOpis opis = new SystemClassifOpis();
					opis.setId(rset.getLong("ID"));
					opis.setLinear(rset.getBoolean("LINEAR"));
					opis.setLevelExpand(rset.getInt("LEVEL_EXPAND"));
					opis.setCacheStartup(rset.getBoolean("CACHE_STARTUP"));
					opis.setAbcSort(rset.getBoolean("ABC_SORT"));
					opis.setDynamic(rset.getBoolean("DYNAMIC"));
					opis.setDynamicMethod(rset.getString("DYNAMIC_METHOD"));
					opis.setExternal(rset.getBoolean("EXTERNAL"));
					opis.setUserEditable(rset.getBoolean("USER_EDITABLE"));
					opis.setLogical(rset.getBoolean("LOGICAL"));
					opis.setUserReg(rset.getLong("USER_REG"));
					opis.setDateReg(rset.getDate("DATE_REG"));
					opis.setUserLastMod(rset.getLong("USER_LAST_MOD"));
					opis.setDateLastMod(rset.getDate("DATE_LAST_MOD"));
					//LOGICAL_SOURCE_ID, if NULL must be null not zero!!
					if(rset.getObject(15) != null) {
						opis.setLogicalSourceId(rset.getLong(15));
					} else { opis.setLogicalSourceId(null);
					}
					opis.setTekst(rset.getString("TEKST"));
					
					all.add(opis);
				}
	
			} catch (ClassNotFoundException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);
	
			} catch (SQLException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при извличане на SystemClassifOpis от H2 базата !", e);
	
			} finally {
	
				silentClose(rset);
				silentClose(prepareStatement);
	
			}

		}

		return all;

	}

	/**
	 * Извлича списъка с всички дефинирани логически списъци по подаден език.
	 * @param lang - език.
	 * @return списък с всички логически списъци.
	 * @throws DbErrorException 
	 */
	public List<SyslogicListOpisEntity> getAllOpisList(Long lang) throws DbErrorException {

		LOGGER.debug("getAllOpisList(lang="+lang+")");

		List<SyslogicListOpisEntity> all = new ArrayList<SyslogicListOpisEntity>();

		if(lang != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				String sqlSytemClassif = "SELECT ID, TEKST, ID_VOD, ID_POD FROM LIST_OPIS where lang = ? order by tekst";
	
				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);
				prepareStatement.setLong(1, lang);
	
				rset = prepareStatement.executeQuery();
	
				while(rset.next()) {
	
					SyslogicListOpisEntity opis = new SyslogicListOpisEntity();
					opis.setId(rset.getLong("ID"));
					opis.setTekst(rset.getString("TEKST"));
					opis.setCodeClassifVod(rset.getLong("ID_VOD"));
					opis.setCodeClassifPod(rset.getLong("ID_POD"));
									
					all.add(opis);
				}
	
			} catch (ClassNotFoundException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);
	
			} catch (SQLException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при извличане на SyslogicListOpisEntity от H2 базата !", e);
	
			} finally {
	
				silentClose(rset);
				silentClose(prepareStatement);
	
			}

		}

		return all;

	}

	/**
	 * Извлича описанието на класификация по даден код на класификация.
	 * @param codeClassif -> код на класификацията.
	 * @return <code>SystemClassifOpis</code> object.
	 * @throws DbErrorException 
	 */
	public SystemClassifOpis getOpisClassif(Long codeClassif) throws DbErrorException {

		LOGGER.debug("getOpisClassif(codeClassif="+codeClassif+")");

		SystemClassifOpis opis = null;

		if(codeClassif != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				String sqlSytemClassif = 
						"SELECT ID, LINEAR, LEVEL_EXPAND, CACHE_STARTUP, ABC_SORT, DYNAMIC, DYNAMIC_METHOD, EXTERNAL, "
						+ "USER_EDITABLE, LOGICAL, USER_REG, DATE_REG, USER_LAST_MOD, DATE_LAST_MOD, LOGICAL_SOURCE_ID, LANG, TEKST, NUM_CODE_EXT "
						+ "FROM SYSTEM_CLASSIF_OPIS where ID = ?";

				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

				prepareStatement.setLong(1, codeClassif);

				rset = prepareStatement.executeQuery();

				// SYSTEM_CLASSIF_OPIS holds one row per language. The first row fills the shared
				// fields, and every row, the first included, adds one Multilang translation. When
				// no row is found the method returns null.
				while(rset.next()) {

					if(opis == null) {

						opis = new SystemClassifOpis();
						opis.setId(rset.getLong("ID"));
						opis.setLinear(rset.getBoolean("LINEAR"));
						opis.setLevelExpand(rset.getInt("LEVEL_EXPAND"));
						opis.setCacheStartup(rset.getBoolean("CACHE_STARTUP"));
						opis.setAbcSort(rset.getBoolean("ABC_SORT"));
						opis.setDynamic(rset.getBoolean("DYNAMIC"));
						opis.setDynamicMethod(rset.getString("DYNAMIC_METHOD"));
						opis.setExternal(rset.getBoolean("EXTERNAL"));
						opis.setUserEditable(rset.getBoolean("USER_EDITABLE"));
						opis.setLogical(rset.getBoolean("LOGICAL"));
						opis.setUserReg(rset.getLong("USER_REG"));
						opis.setDateReg(rset.getDate("DATE_REG"));
						opis.setUserLastMod(rset.getLong("USER_LAST_MOD"));
						opis.setDateLastMod(rset.getDate("DATE_LAST_MOD"));
						
						if(rset.getObject(15) != null) {
							opis.setLogicalSourceId(rset.getLong(15));
						} else {
							opis.setLogicalSourceId(null);
						}
						
						opis.setNumCodeExt(rset.getBoolean("NUM_CODE_EXT"));
						
					}

					Multilang trans = new Multilang();
					trans.setLang(rset.getLong("LANG"));
					trans.setTekst(rset.getString("TEKST"));

					opis.getTranslations().add(trans);

				}

			} catch (ClassNotFoundException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при разкодиране на значение от H2 базата !", e);

			} finally {

				silentClose(rset);
				silentClose(prepareStatement);

			}

		}

		return opis;

	}



	/**
	 * The connection is opened lazily on first use and kept open from then on. DB_CLOSE_DELAY=-1
	 * keeps the in-memory database alive even when no connection is open. There is no
	 * synchronisation, so two threads calling this for the first time could each open a
	 * connection.
	 */
	public Connection getConnection() throws ClassNotFoundException, SQLException {
		if(connection == null) {
			Class.forName("org.h2.Driver");
			connection = DriverManager.getConnection(connectionString, h2user, h2pass);
		}
		return connection;
	}


	/**
	 * Извлича всички елементи от логически списък за даден водещ код,
	 * валидни в дадена дата, получена като параметър.
	 * @param idList - код на списъка.
	 * @param codeVod - код на елемента във водещата класификация
	 * @param dat - дата на валидност на класификацията.
	 * @param lang - езика за декодиране на полетата
	 * @return списък с елементи от класификацията, валидни в тази дата.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getLogicalList(long idList, long codeVod, java.util.Date dat, Long lang) throws DbErrorException {

		LOGGER.debug("getLogicalList(idList:"+idList+", lang="+lang+", dat="+dat+", codeVod = "+codeVod+")");

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			if(dat==null) {

				dat = new java.util.Date();

			}

			//нулиране на часа от датата
			dat = DateUtils.startDate(dat);

			String sqlSytemClassif = 
					"SELECT CODE_POD, CODE_CLASSIF_POD, DATE_OT, DATE_DO "
							+" FROM LOGIC_LIST "
							+"  WHERE  "
							+"  CODE_LIST = ? "
							+"  AND CODE_VOD = ? "
							+"	AND DATE_OT <= ?  AND "
							+"	(DATE_DO IS NULL OR DATE_DO > ?)  ";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, idList);
			prepareStatement.setLong(2, codeVod);
			prepareStatement.setDate(3,new Date(dat.getTime()));
			prepareStatement.setDate(4,new Date(dat.getTime()));

			rset = prepareStatement.executeQuery();
			// CODE_PREV of each built item is the CODE_POD of the row before it, and the first
			// item gets 0. Rows are read in the order the unordered query returns them, so this
			// chain follows that order.
			long codePrev = 0;
			while(rset.next()){

				// Every item from a logical list is flat: level 1, parent 0, and a placeholder
				// text that holds the subordinate code. ID and CODE both come from CODE_POD.
				SystemClassif item = new SystemClassif(rset.getLong(1),//ID
						rset.getLong(1), //CODE, 
						rset.getLong(2), //CODE_CLASSIF
						1,  // LEVEL_NUMBER
						0L, // CODE_PARENT
						codePrev, // CODE_PREV
						"Не намерено значение ("+rset.getLong(1)+")",  // TEKST
						rset.getDate(3), // DATE_OT,
						rset.getDate(4), // DATE_DO,
						null, // CODE_EXT
						null); // DOP_INFO
						
				classif.add(item);
				codePrev = rset.getLong(1);

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());
		return classif;

	}


	/**
	 * Проверявана, дали логическат списъка е зареден в кеша.
	 * @param idList - код на логическия списък. 
	 * @return   <code>true</code>  Ако списъка е зареден; в противен  <code>false</code>
	 * @throws DbErrorException 
	 */
	public boolean isListLoaded(long idList) throws DbErrorException {	

		LOGGER.info("Checking for list: idList="+idList);

		PreparedStatement prepareStatement =  null;

		try {

			// A list with no rows counts as not loaded.
			String countSelect = "SELECT count(*) cnt FROM LOGIC_LIST WHERE  CODE_LIST = ?";

			prepareStatement = getConnection().prepareStatement(countSelect);
			prepareStatement.setLong(1, idList);
			ResultSet rset = prepareStatement.executeQuery();

			if(rset.next()) {

				Long cnt = rset.getLong(1);

				LOGGER.info("LOGIC_LIST returned rows : " + cnt);

				if(cnt!=null && cnt > 0L) {

					return true;

				}

			}

			return false;

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при инициализация на H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}		

	}


	/**
	 * Проверява дали двойката водещ код и подчинен код присъства в логическия списък.
	 * @param idList - код на логическия списък. 
	 * @param codeVod  - код на елемента от водещата класификация. 
	 * @param codePod - код на елемента от подчинената класификация. 
	 * @param dat - дата (не се използва). 
	 * @return   <code>true</code>  Ако елемента е от логическия списък; в противен  <code>false</code>
	 * @throws DbErrorException 
	 */
	public boolean matchLogicListItems(long idList, long codeVod, long codePod, java.util.Date dat) throws DbErrorException {	

		LOGGER.info("Checking for list: idList="+idList);

		PreparedStatement prepareStatement =  null;

		try {

			String countSelect = "SELECT count(*) cnt FROM LOGIC_LIST WHERE  CODE_LIST = ? and CODE_VOD = ? and CODE_POD = ?"
					+ " AND DATE_OT <= ? AND (DATE_DO IS NULL OR DATE_DO > ?)";

			prepareStatement = getConnection().prepareStatement(countSelect);
			prepareStatement.setLong(1, idList);
			prepareStatement.setLong(2, codeVod);
			prepareStatement.setLong(3, codePod);
			prepareStatement.setDate(4, new Date(DateUtils.startDate(dat).getTime()));
			prepareStatement.setDate(5, new Date(DateUtils.startDate(dat).getTime()));
			ResultSet rset = prepareStatement.executeQuery();

			if(rset.next()) {

				Long cnt = rset.getLong(1);

				if(cnt!=null && cnt > 0L) {

					return true;

				}

			}

			return false;

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при инициализация на H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}		

	}

	/**
	 * Добавя логически списък в database.
	 * @param idList - код на списъка.
	 * @param items - елементите и в класификацията.
	 * @throws DbErrorException 
	 */
	public void addLogicList(Long idList, List<SyslogicListEntity> items) throws DbErrorException {

		LOGGER.debug("addLogicList(idList="+idList+", items.size="+items.size());

		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = "INSERT INTO LOGIC_LIST(ID, CODE_LIST, CODE_VOD, CODE_CLASSIF_VOD, CODE_POD, CODE_CLASSIF_POD, DATE_OT, DATE_DO)"
					+ "VALUES(?,?,?,?,?,?,?,?)";

			//clean up
			String sqlDelete = "DELETE FROM LOGIC_LIST WHERE CODE_LIST = ?";
			prepareStatement = getConnection().prepareStatement(sqlDelete);
			prepareStatement.setLong(1, idList);
			prepareStatement.execute();

			for(SyslogicListEntity item : items) {

				silentClose(prepareStatement);
				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

				prepareStatement.setLong(1, item.getId());
				prepareStatement.setLong(2, item.getCodeList());
				prepareStatement.setLong(3, item.getCodeVod());
				prepareStatement.setLong(4, item.getCodeClassifVod());
				prepareStatement.setLong(5, item.getCodePod());
				prepareStatement.setLong(6, item.getCodeClassifPod());

				prepareStatement.setDate(7, new Date(item.getDateOt().getTime()));

				if(item.getDateDo() == null) {

					prepareStatement.setNull(8, java.sql.Types.DATE);

				} else {

					prepareStatement.setDate(8, new Date(item.getDateDo().getTime()));

				}

				prepareStatement.execute();
			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при добавяне на класификация в H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}

	}

	/**
	 * Wipes everything and creates database from the beginning
	 * @throws DbErrorException
	 */
	public void reset() throws DbErrorException {

		PreparedStatement prepareStatement =  null;
		
		try {

			// Every table is dropped and the tracking map is cleared before init recreates an
			// empty schema.
			prepareStatement = getConnection().prepareStatement("DROP ALL OBJECTS");
			prepareStatement.execute();
			
			loadedClassif.clear();
			
			init();
			

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при инициализация на H2 базата !", e);

		} finally {

			silentClose(prepareStatement);

		}

	}

	private void silentClose(ResultSet rs) {

		if(rs != null) {

			try {

				rs.close();

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);

			}

		}

	}

	private void silentClose(Statement statement) {

		if(statement != null) {

			try {

				statement.close();

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);

			}

		}

	}


	/**
	 * Извлича описанието на класификация на посочения език.
	 * @param idClassif -> код на класификацията.
	 * @param lang - Език за разкодиране на контролирани полета(bg...).
	 * @return <code>SystemClassifOpis</code> описание на класификацията (празно, ако не е намерено);
	 * @throws DbErrorException 
	 */
	public SystemClassifOpis getClassifName(Long idClassif, Long lang) throws DbErrorException {

		LOGGER.debug("getClassifName(lang="+lang+", idClassif = "+idClassif+")");

		SystemClassifOpis result = new SystemClassifOpis();

		if(lang != null && idClassif != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				String sqlSytemClassif = 
						"SELECT ID, LINEAR, LEVEL_EXPAND, CACHE_STARTUP, ABC_SORT, DYNAMIC, DYNAMIC_METHOD, EXTERNAL, "
						+ "USER_EDITABLE, LOGICAL, USER_REG, DATE_REG, USER_LAST_MOD, DATE_LAST_MOD, LOGICAL_SOURCE_ID, LANG, TEKST "
						+ "FROM SYSTEM_CLASSIF_OPIS where lang = ? and id = ? order by id";

				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);
				prepareStatement.setLong(1, lang);
				prepareStatement.setLong(2, idClassif);

				rset = prepareStatement.executeQuery();

				// With the primary key (ID, LANG) at most one row matches. An object with no
				// fields set is returned when nothing is found, never null.
				while(rset.next()) {

					result = new SystemClassifOpis();
					result.setId(rset.getLong("ID"));
					result.setLinear(rset.getBoolean("LINEAR"));
					result.setLevelExpand(rset.getInt("LEVEL_EXPAND"));
					result.setCacheStartup(rset.getBoolean("CACHE_STARTUP"));
					result.setAbcSort(rset.getBoolean("ABC_SORT"));
					result.setDynamic(rset.getBoolean("DYNAMIC"));
					result.setDynamicMethod(rset.getString("DYNAMIC_METHOD"));
					result.setExternal(rset.getBoolean("EXTERNAL"));
					result.setUserEditable(rset.getBoolean("USER_EDITABLE"));
					result.setLogical(rset.getBoolean("LOGICAL"));
					result.setUserReg(rset.getLong("USER_REG"));
					result.setDateReg(rset.getDate("DATE_REG"));
					result.setUserLastMod(rset.getLong("USER_LAST_MOD"));
					result.setDateLastMod(rset.getDate("DATE_LAST_MOD"));
										
					
					if(rset.getObject(15) != null) {
						result.setLogicalSourceId(rset.getLong(15));
					} else {
						result.setLogicalSourceId(null);
					}
					
					result.setTekst(rset.getString("TEKST"));

				}

			} catch (ClassNotFoundException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

			} catch (SQLException e) {

				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при извличане на SystemClassifOpis от H2 базата !", e);

			} finally {

				silentClose(rset);
				silentClose(prepareStatement);

			}

		}

		return result;

	}


	/**
	 * Извлича наименованието на логически списък на посочения език.
	 * @param idList -> код на логическия списък.
	 * @param lang - Език за разкодиране на контролирани полета(bg...).
	 * @return <code>SyslogicListOpisEntity</code> описание на списъка или <code>null</code>, ако не е намерен;
	 * @throws DbErrorException 
	 */
	public SyslogicListOpisEntity getNameList(Long idList, Long lang) throws DbErrorException {

		LOGGER.debug("getNameList(lang="+lang+", idList = "+idList+")");

		SyslogicListOpisEntity result = null;

		if(lang != null && idList != null) {

			ResultSet rset = null;
			PreparedStatement prepareStatement =  null;

			try {

				String sqlSytemClassif = "SELECT ID, TEKST FROM LIST_OPIS where lang = ? and id = ? order by tekst";
	
				prepareStatement = getConnection().prepareStatement(sqlSytemClassif);
				prepareStatement.setLong(1, lang);
				prepareStatement.setLong(2, idList);
	
	
				rset = prepareStatement.executeQuery();
	
				// LIST_OPIS has the primary key (ID, LANG), so at most one row matches. The method
				// returns null when nothing is found.
				while(rset.next()) {
	
					result = new SyslogicListOpisEntity();
					result.setId(rset.getLong("ID"));
					result.setTekst(rset.getString("TEKST"));				
	
				}
	
			} catch (ClassNotFoundException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);
	
			} catch (SQLException e) {
	
				LOGGER.error(e.getMessage(), e);
				throw new DbErrorException("Грешка при извличане на SyslogicListOpisEntity от H2 базата !", e);
	
			} finally {
	
				silentClose(rset);
				silentClose(prepareStatement);
	
			}

		}

		return result;

	}


	/**
	 * Изтрива класификация от базата
	 * @param codeClassif -> код на класификацията.
	 * @throws DbErrorException 
	 */
	public void deleteClassif(Long codeClassif) throws DbErrorException {

		PreparedStatement prepareStatement =  null;

		try {

			prepareStatement = getConnection().prepareStatement("DELETE FROM ADM_SYSTEM_CLASSIF WHERE CODE_CLASSIF = ?");
			prepareStatement.setLong(1,codeClassif);

			prepareStatement.execute();

			// Rows for every language are removed, so every language entry for this code is
			// dropped from the tracking map as well.
			loadedClassif.remove(codeClassif);

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при изтриване на класификация !", e);

		} finally {

			silentClose(prepareStatement);

		}		

	}
		
	
	/**
	 * Изтрива лог.списък от базата
	 * @param codeList -> код на лог.списъка.
	 * @throws DbErrorException 
	 */
	public void deleteList(Long codeList) throws DbErrorException {

		PreparedStatement prepareStatement =  null;

		try {

			// loadedClassif is not touched here, and isListLoaded reads LOGIC_LIST directly.
			prepareStatement = getConnection().prepareStatement("DELETE FROM LOGIC_LIST WHERE CODE_LIST = ?");
			prepareStatement.setLong(1,codeList);

			prepareStatement.execute();

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при изтриване на класификация !", e);

		} finally {

			silentClose(prepareStatement);

		}		

	}
	
	/**
	 * Извлича всички елементи на класификация, независимо от датите на валидност,
	 * с текстовете на съответните елементи от родителската класификация на посочения език.
	 * @param codeClassif - код на класификация.
	 * @param codeParentClassif - код на класификацията, от която се взимат текстовете.
	 * @param lang - език на класификацията.
	 * @return списък с елементи от класификацията.
	 * @throws DbErrorException 
	 */
	public ArrayList<SystemClassif> getFullLogicalSystemClassif(Long codeClassif, Long codeParentClassif, long lang) throws DbErrorException {

		LOGGER.debug("getSystemClassif(codeClassif:"+codeClassif+",lang="+lang+")");

		ArrayList<SystemClassif> classif = new ArrayList<SystemClassif>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = 
					"SELECT T1.ID, T1.CODE, T1.CODE_CLASSIF, T1.LEVEL_NUMBER, T1.CODE_PARENT, T1.CODE_PREV, T2.TEKST, T1.DATE_OT, T1.DATE_DO, T1.CODE_EXT, T2.DOP_INFO  "
					+"	FROM ADM_SYSTEM_CLASSIF T1, ADM_SYSTEM_CLASSIF T2 "
					+"  WHERE  "
					+"	T1.CODE = T2.CODE AND     "   
					+"	T1.LANG = T2.LANG AND "
					+"  	T1.CODE_CLASSIF = ? AND "
					+"  		T2.CODE_CLASSIF = ? and "
					+"			T2.LANG = ? " 
					+" ORDER BY T1.LEVEL_NUMBER";

			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);

			prepareStatement.setLong(1, codeClassif);
			prepareStatement.setLong(2, codeParentClassif);
			prepareStatement.setLong(3, lang);

			rset = prepareStatement.executeQuery();

			while(rset.next()){

				classif.add(new SystemClassif(rset.getLong(1), rset.getLong(2), rset.getLong(3), rset.getInt(4), rset.getLong(5),
						rset.getLong(6), rset.getString(7), rset.getDate(8), rset.getDate(9), rset.getString(10), rset.getString(11)));

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на класификация от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return classification with size:" + classif.size());
		return classif;
	}
	
	/**
	 * Извлича всички полета от елементите на логически списък, по подаден ид на списъка.
	 * @param idList - ид на логическия списък.
	 * @return списък с елементи от от логическия списък.
	 * @throws DbErrorException 
	 */
	public ArrayList<SyslogicListEntity> getFullLogicalList(long idList) throws DbErrorException {

		LOGGER.debug("getFullLogicalList(idList:"+idList+")");

		ArrayList<SyslogicListEntity> list = new ArrayList<SyslogicListEntity>();
		ResultSet rset = null;
		PreparedStatement prepareStatement =  null;

		try {

			String sqlSytemClassif = 
					"SELECT ID, CODE_LIST, CODE_VOD, CODE_POD, DATE_OT, DATE_DO, CODE_CLASSIF_VOD, CODE_CLASSIF_POD  "
					+" FROM LOGIC_LIST "
					+"  WHERE  "
					+"  CODE_LIST = ? ";		
			LOGGER.debug("Prepare Statement:" + sqlSytemClassif);

			prepareStatement = getConnection().prepareStatement(sqlSytemClassif);
			
				prepareStatement.setLong(1, idList);
			

			rset = prepareStatement.executeQuery();

			while(rset.next()){			
				
				SyslogicListEntity item = new SyslogicListEntity(rset.getLong(1),
														rset.getLong(2),
														rset.getLong(3),
														rset.getLong(4), 
														rset.getDate(5),
														rset.getDate(6),
														rset.getLong(7),
														rset.getLong(8));
				
				list.add(item);

			}

		} catch (ClassNotFoundException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Не се намира org.h2.Driver драйвер !", e);

		} catch (SQLException e) {

			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на списък от H2 базата !", e);

		} finally {

			silentClose(rset);
			silentClose(prepareStatement);

		}

		LOGGER.debug("return list with size:" + list.size());
		return list;
	}

	
	/**
	 * Gives the last modification date of the classifications in the H2 db
	 * @return java.util.Date
	 * @throws DbErrorException
	 */
	java.util.Date findH2dateLastMod () throws DbErrorException{
		java.util.Date h2Date = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = this.getConnection().createStatement();
			// The latest change per row is DATE_LAST_MOD, or DATE_REG when DATE_LAST_MOD is null.
			// On an empty table MAX yields one row holding NULL, so the method returns null.
			rs = stmt.executeQuery("select max (case when DATE_LAST_MOD is null then DATE_REG else DATE_LAST_MOD end) as maxH2date from ADM_SYSTEM_CLASSIF");
			if(rs.next()){ 
				h2Date = rs.getTimestamp("maxH2date");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException("Грешка при извличане на списък от H2 базата !", e);
		} finally {
			silentClose(rs);
			silentClose(stmt);
		}
		return h2Date;
	}
	
	protected List<SystemClassif> queryClassification(long codeClassif, String searchArgument, long lang, java.util.Date date) throws DbErrorException {

		LOGGER.debug("queryClassification(codeClassif={},searchArgument={},lang={},date={})", codeClassif, searchArgument, lang, date);

		List<SystemClassif> classif = new ArrayList<SystemClassif>();
		searchArgument = SearchUtils.trimToNULL_Upper(searchArgument);

		ResultSet rs = null;
		PreparedStatement prepared = null;
		
		try {

			if(date == null) {
				date = new java.util.Date();
			}

			Date startDate = new Date(DateUtils.startDate(date).getTime());

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT TOP ");
			// One row more than MAX_CLASSIF_QUERY_RESULT is fetched, so a caller can tell that the
			// result was cut off when the list size exceeds the limit.
			sql.append(SysConstants.MAX_CLASSIF_QUERY_RESULT + 1);
			sql.append(" CODE_CLASSIF, CODE, CODE_PREV, CODE_PARENT, TEKST, LEVEL_NUMBER, CODE_EXT, DOP_INFO");
			sql.append(" FROM ADM_SYSTEM_CLASSIF WHERE CODE_CLASSIF = ? AND LANG = ? AND DATE_OT <= ? AND (DATE_DO IS NULL OR DATE_DO > ?)");
			
			if(searchArgument != null){
				sql.append(" AND UPPER(TEKST) LIKE ?");
			}
			
			prepared = getConnection().prepareStatement(sql.toString());

			prepared.setLong(1, codeClassif);
			prepared.setLong(2, lang);
			prepared.setDate(3, startDate);
			prepared.setDate(4, startDate);

			if(searchArgument != null){
				// The search text is matched anywhere in TEKST after SearchUtils upper-cases it.
				// An argument that trims to null adds no text filter at all, so every element
				// valid on the date is returned, up to the TOP limit.
				prepared.setString(5, "%" + searchArgument + "%");
			}

			rs = prepared.executeQuery();

			while(rs.next()) {
				classif.add(new SystemClassif(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4),
						rs.getString(5), rs.getInt(6), rs.getString(7), rs.getString(8)));
			}

		} catch (Exception e) {
			throw new DbErrorException("Грешка при търсене в класификация от H2 базата !", e);
		} finally {
			silentClose(rs);
			silentClose(prepared);
		}

		LOGGER.debug("queryClassification return classification with size:{}", classif.size());

		return classif;
	}
	
	/**
	 * Orders classification items alphabetically by text with a null text placed before any
	 * non-null text, and two null texts compare as equal. The comparison uses String.compareTo, so
	 * it is case-sensitive and follows char values, not a locale collation.
	 */
	public static class SortByTeksComparator implements Comparator<SystemClassif>, Serializable {
		private static final long serialVersionUID = 3621707321119040557L;

		/**
		 * Comparator for sorting Classfications by Teks (ABC sort), NULLS are first
		 */
		@Override
		public final int compare(SystemClassif a, SystemClassif b) {
			
			if(a.getTekst() == null){
				return b.getTekst() == null ? 0 : -1;
			}  
			
			if(b.getTekst() == null){
				return 1;
			}
			
			return a.getTekst().compareTo(b.getTekst());
		}
	}
	

}
