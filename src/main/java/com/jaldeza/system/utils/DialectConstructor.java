/*
 * Builds vendor-specific SQL fragments as strings for the caller to splice into query text: date
 * and time literals, date-to-text conversions, current-date functions, substring, trim,
 * concatenation and wildcard patterns. Every method upper-cases the dialect string and tests it by
 * substring for ORACLE, INFORMIX, SQLSERVER and POSTGRESQL, so a full Hibernate dialect class name
 * such as PostgreSQLDialect matches. The tests are independent ifs, so if several names occur the
 * last matching branch wins. When none match, most methods return null. The class holds no state;
 * dateBeg and dateEnd normalise a Date and then delegate to convertDateToSQLString.
 */
package com.jaldeza.system.utils;

import com.jaldeza.system.model.ModelData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Constructing correct SQL syntax based on Hibernate Dialect
 *
 */
public class DialectConstructor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModelData.class);

    /**
     * Turns a Date into a date-and-time literal to whole seconds, formatted in the JVM's default
     * time zone, so milliseconds are dropped. A null dialect returns null without touching dat;
     * otherwise dat must be non-null whenever a branch matches. For Oracle a time of 14:05:09
     * yields TO_DATE('...14:05:09','yyyy-mm-dd HH24:MI:SS'), while PostgreSQL gets a bare quoted
     * string and relies on the database casting it.
     */
    public static String convertDateToSQLString(String dialect, Date dat){
		if(dialect == null)
			return null;
		
    	// Upper-casing makes the substring tests below case-insensitive, e.g. OracleDialect
    	// becomes ORACLEDIALECT and matches ORACLE.
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"','yyyy-mm-dd HH24:MI:SS')";
    	}
    	if(dialect.indexOf("INFORMIX") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"', '%Y-%m-%d %H:%M:%S')";
    	}
    	if(dialect.indexOf("SQLSERVER") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		rezult = "CAST('"+sdtf.format(dat)+"' AS datetime)";
    	}	
    	
		if(dialect.indexOf("POSTGRESQL") != -1){
			SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rezult = "'"+sdtf.format(dat)+"'";
		}
		
		return rezult;
	}    
    
    
    /**
     * Same scheme as convertDateToSQLString but formats only HH:mm:ss, so the calendar day of dat
     * is discarded; SQL Server still casts the time string to datetime.
     */
    public static String convertTimeToSQLString(String dialect, Date dat){
		if(dialect == null)
			return null;
		
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("HH:mm:ss");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"','HH24:MI:SS')";
    	}
    	if(dialect.indexOf("INFORMIX") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("HH:mm:ss");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"', '%H:%M:%S')";
    	}
    	if(dialect.indexOf("SQLSERVER") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("HH:mm:ss");
    		rezult = "CAST('"+sdtf.format(dat)+"' AS datetime)";
    	}      
    	
		if(dialect.indexOf("POSTGRESQL") != -1){
			SimpleDateFormat sdtf = new SimpleDateFormat("HH:mm:ss");
			rezult = "'"+sdtf.format(dat)+"'";
		}
		
		return rezult;
	} 
    
    
    /**
     * Formats only the calendar day as yyyy-MM-dd. Unlike the date-time variant, PostgreSQL here
     * gets an explicit TO_DATE call rather than a bare string, and SQL Server casts to date.
     */
    public static String convertDateOnlyToSQLString(String dialect, Date dat){
		if(dialect == null)
			return null;
		
    	dialect = dialect.toUpperCase();
		String rezult = null;
		
		if(dialect.indexOf("ORACLE") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"','yyyy-mm-dd')";
    	}
    	if(dialect.indexOf("INFORMIX") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd");
    		rezult = "TO_DATE('"+sdtf.format(dat)+"', '%Y-%m-%d')";
    	}
    	if(dialect.indexOf("SQLSERVER") != -1){
    		SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd");
    		rezult = "CAST('"+sdtf.format(dat)+"' AS date)";
    	}    	
    	
		if(dialect.indexOf("POSTGRESQL") != -1){
			SimpleDateFormat sdtf = new SimpleDateFormat("yyyy-MM-dd");
			rezult = "TO_DATE('"+sdtf.format(dat)+"','yyyy-mm-dd')";
		}
		
		return rezult;
	}
    
    
    /**
     * Moves date to 00:00:00.000 of the same day in the default time zone and returns it as a
     * dialect literal, usable as the inclusive lower bound of a day range. A null date gives an
     * empty string, not null, so callers can append the result without a check.
     */
    public static String dateBeg(Date date, String HibDialect){
		if(date != null){
	    	GregorianCalendar gc= new GregorianCalendar();
	    	gc.setTime(date);
	  	    gc.set(Calendar.HOUR_OF_DAY, 00);
	  	    gc.set(Calendar.MINUTE, 00);
	  	    gc.set(Calendar.SECOND, 00);
	  	    gc.set(Calendar.MILLISECOND, 0);
	  	    // Only the local reference is replaced with the calendar's new Date; the caller's Date
	  	    // object keeps its original time.
	  	    date = gc.getTime();
	  	    return DialectConstructor.convertDateToSQLString(HibDialect, date);
		}
	  	else
	  		return "";
	}

	/**
	 * Upper-bound counterpart of dateBeg: sets 23:59:59.999 on the same day, but because
	 * convertDateToSQLString formats only to seconds the literal ends at 23:59:59. A null date
	 * gives an empty string.
	 */
	public static String dateEnd(Date date, String HibDialect){
		if(date != null){
	    	GregorianCalendar gc= new GregorianCalendar();
	    	gc.setTime(date);
	  	    gc.set(Calendar.HOUR_OF_DAY, 23);
	  	    gc.set(Calendar.MINUTE, 59);
	  	    gc.set(Calendar.SECOND, 59);
	  	    gc.set(Calendar.MILLISECOND, 999);
	  	    date = gc.getTime();
	  	    return DialectConstructor.convertDateToSQLString(HibDialect, date);
		}
	  	else
	  		return "";
	}    
    
    /**
     * Wraps a column expression in a conversion to dd.mm.yyyy text. dialect must not be null,
     * since it is dereferenced in the debug call before anything else. SQL Server style 104 is the
     * dd.mm.yyyy format, matching the masks of the other branches.
     */
    public static String convertSQLDateToString(String dialect, String columnName){
    	LOGGER.debug("hibDialect="+dialect.toString()+" columnName="+columnName);
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "TO_CHAR("+columnName+", 'dd.mm.yyyy')";
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "TO_CHAR("+columnName+", '%d.%m.%Y')";
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "CONVERT (varchar ,"+columnName+" ,104)";
    	}    	

	    if(dialect.indexOf("POSTGRESQL") != -1){
	        rezult = "to_char("+columnName+" , 'dd.mm.yyyy')"; 
	    }	    
		
		return rezult;
    }
    
    
    /**
     * Renders a column as dd.mm.yyyy HH:MM:SS text. SQL Server has no single style for that, so it
     * joins style 104 (date) and style 108 (time) with a space, which puts columnName into the
     * output twice.
     */
    public static String convertSQLDateTimeToString(String dialect, String columnName){
    	LOGGER.debug("dialect="+dialect.toString()+", columnName="+columnName);
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "TO_CHAR("+columnName+", 'dd.mm.yyyy HH24:MI:SS')";
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "TO_CHAR("+columnName+", '%d.%m.%Y %H:%M:%S')";
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "CONVERT (varchar ,"+columnName+" ,104)+' '+CONVERT (varchar ,"+columnName+" ,108)";
    	}
	    if(dialect.indexOf("POSTGRESQL") != -1){
	        rezult = "TO_CHAR("+columnName+", 'dd.mm.yyyy HH24:MI:SS')";
	    }
	    
		return rezult;
    }
    
    
    /**
     * Time of day only; SQL Server style 108 gives hh:mi:ss in 24-hour form, like the HH24 and %H
     * masks of the other dialects.
     */
    public static String convertSQLTimeToString(String dialect, String columnName){
        LOGGER.debug("dialect="+dialect.toString()+", columnName="+columnName);
                    
        dialect = dialect.toUpperCase();
        String rezult = null;
        
        if(dialect.indexOf("ORACLE") != -1){
            rezult = "TO_CHAR("+columnName+", 'HH24:MI:SS')";
        }       
        if(dialect.indexOf("INFORMIX") != -1){
            rezult = "TO_CHAR("+columnName+", '%H:%M:%S')";
        }
        if(dialect.indexOf("SQLSERVER") != -1){
            rezult = "CONVERT (varchar ,"+columnName+" ,108)";
        }
        if(dialect.indexOf("POSTGRESQL") != -1){
            rezult = "TO_CHAR("+columnName+", 'HH24:MI:SS')";
        }        
        
        return rezult;
    }    
    
    
    /**
     * Returns the database's current-date expression. For PostgreSQL current_date carries no time
     * part, while the other dialects' expressions include the time. getDefaultSysdate is identical
     * except for SQL Server.
     */
    public static String returnSystemDate(String dialect){
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "sysdate";
    	}
		
    	if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "current";
    	}
    	
    	if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "getdate()";
    	}    
    	
        if(dialect.indexOf("POSTGRESQL") != -1){
            rezult = "current_date";
        }
        
		return rezult;
    }    
    
    
    /**
     * 
     * @param dialect
     * @param columnName
     * @param begin
     * @param end
     * @return <br> ORACLE: SUBSTR(STRING , begin, end)
     * 
     */
    public static String convertSQLSubstring(String dialect, String columnName, int begin, int end){
    	// begin and end are written into the call unchanged: begin 2 and end 5 yield
    	// SUBSTR(col,2,5) for Oracle and PostgreSQL, col[2,5] for Informix and SUBSTRING(col,2,5)
    	// for SQL Server.
    	LOGGER.debug("dialect="+dialect.toString()+", columnName="+columnName);
    	
    	dialect = dialect.toUpperCase();
		String text = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
			text = "SUBSTR("+columnName +"," + begin + "," + end + ")";
    	}    	
		
		if(dialect.indexOf("INFORMIX") != -1){
			// Informix uses the bracket subscript form on the column instead of a function call.
			text = columnName +"["+begin+ "," + end + "]";
    	}
		
		if(dialect.indexOf("SQLSERVER") != -1){
			text = "SUBSTRING("+columnName + "," + begin + "," + end + ")" ;
    	}    	
		
		if(dialect.indexOf("POSTGRESQL") != -1){
			text = "SUBSTR("+columnName +"," + begin + "," + end + ")";
		}
		
		return text;
    }     
    
    
    /**
     * Returns prefix unchanged only for SQL Server and an empty string for every other dialect, so
     * callers can prepend the result to object names without branching.
     */
    public static String dbOwner(String dialect, String prefix){
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();
		
    	if(dialect.indexOf("SQLSERVER") != -1){
    		return prefix;
    	}
		return "";
    } 
    
    
    /**
     * Fuzzy search construction
     *
	 * @param dialect 
     * @param value
     * @return <br> ORACLE: '%'||VALUE||'%'
     */
    public static String convertSQLMail(String dialect, String value){
    	// value is inserted as an SQL expression without quoting. Passing a parameter marker :v
    	// gives '%'||:v||'%' for Oracle, Informix and PostgreSQL and '%'+:v+'%' for SQL Server,
    	// ready for a LIKE comparison.
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "'%'||" + value  + "||'%'";
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "'%'||" + value  + "||'%'";
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "'%'+" + value  + "+'%'";
    	} 
		if(dialect.indexOf("POSTGRESQL") != -1){
			rezult = "'%'||" + value  + "||'%'";
		}
		
		return rezult;
    }
    
    
    
    /**
     * @param dialect 
     * @param value1  
     * @param value2 
     * @return  <br> Oracle: VALUE||VALUE
     * 
     */
    public static String concatSQLStr(String dialect, String value1, String value2){
    	// Both operands are SQL expressions inserted as they are, joined with the dialect's
    	// concatenation operator.
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult =  value1 + " || " +  value2;
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		rezult =  value1 + " || " +  value2;
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		rezult =  value1 + " + " +  value2;
    	} 
		if(dialect.indexOf("POSTGRESQL") != -1){
			// Only PostgreSQL wraps each operand in coalesce, so a null side becomes an empty
			// string instead of making the whole result null; operands a and b give coalesce(a,'')
			// || coalesce(b, '').
			rezult = "coalesce(" + value1 + ",'') || coalesce(" + value2 + ", '')";
		}
		
		return rezult;
    }
    
    
    
    /**
     * @param dialect
     * @return concat symbol based on sql dialect
     *  <br> Oracle: ||
     */
    public static String getConcatSymbol(String dialect){
    	// Each branch returns at once, so the first match wins. Unlike the other methods, an
    	// unrecognised dialect falls back to the || operator instead of null.
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();

		if(dialect.indexOf("ORACLE") != -1){
    		return " || ";
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		return " || ";
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		return " + ";
    	} 
		if(dialect.indexOf("POSTGRESQL") != -1){
			return " || ";
		}
		
		return " || ";
    }
    
    
    /**
     * Same as returnSystemDate except that SQL Server gets SYSDATETIME(), which carries more
     * fractional-second precision than getdate().
     */
    public static String getDefaultSysdate(String dialect){
    	LOGGER.debug("dialect="+dialect.toString());
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "sysdate";
    	}
		
    	if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "current";
    	}
    	
    	if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "SYSDATETIME()";
    	}
    	
        if(dialect.indexOf("POSTGRESQL") != -1){
            rezult = "current_date";
        }  	
		
		return rezult; 
    }    
    
    
    
    /**
     * The SQL Server branch nests LTRIM and RTRIM to strip both ends, matching what TRIM does in
     * the other dialects.
     */
    public static String trim(String dialect, String columnName){
    	LOGGER.debug("hibDialect="+dialect.toString()+" columnName="+columnName);
    	
    	dialect = dialect.toUpperCase();
		String rezult = null;
    	
		if(dialect.indexOf("ORACLE") != -1){
    		rezult = "TRIM("+columnName+")";
    	}    	
		if(dialect.indexOf("INFORMIX") != -1){
    		rezult = "TRIM("+columnName+")";
    	}
		if(dialect.indexOf("SQLSERVER") != -1){
    		rezult = "LTRIM(RTRIM("+columnName+"))";
    	}    	

		if(dialect.indexOf("POSTGRESQL") != -1){
			rezult = "TRIM(" + columnName + ")";
		}
		
		return rezult;
    }
    
}
