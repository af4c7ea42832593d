/*
 * Stores and versions the items of a system classification. Each item points to its parent by
 * code, and to its previous sibling by codePrev, so the siblings form a chain. Only rows with a
 * null dateDo are current. A change dated on a day other than the item's dateOt closes the old row
 * and inserts a new version through reorder, while a change on the same day edits the row in
 * place. Adding, moving and deleting items all splice the sibling chain by re-pointing the sibling
 * that follows. Text is kept per language under a text key in SYSCLASSIF_MULTILANG.
 */
package com.jaldeza.system.db.dao;

import com.jaldeza.system.db.MultilangDAO;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectInUseException;
import com.jaldeza.system.utils.SearchUtils;
import com.jaldeza.system.utils.SysClassifUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Query;

public class SystemClassifDAO extends MultilangDAO<SystemClassif> {

	public SystemClassifDAO(Long userId) {
		super(userId);
	}
	
	/**
	 * Lets code in this package choose the persistence unit by name.
	 */
	SystemClassifDAO(String unitName, Long userId) {
		super(unitName, userId);
	}
	
	/**
	 * Closes or removes the item and its subtree as of the event date. Unless logic is set, it
	 * then looks for references to the affected codes and throws ObjectInUseException listing
	 * them. The removal steps run before this check.
	 */
	public void deleteItem(SystemClassif item, Date dateSabitie, boolean logic) throws DbErrorException, ObjectInUseException {
		List<Long> deletedCodes = new ArrayList<>();
		List<Long> closedCodes = new ArrayList<>();
		Date date = SearchUtils.formatDate(dateSabitie);
		List<SystemClassif> all = this.findByCodeClassif(item.getCodeClassif());
		try {
			// The following sibling is re-pointed to the item's own previous sibling, which closes
			// the gap in the chain.
			SystemClassif next = findByCodePrevParent(item.getCodeClassif(), item.getCode(), item.getCodeParent());
			if (next != null) {
				this.reorder(item.getCodePrev(), date, next, false);
			}
			List<SystemClassif> subtree = SysClassifUtils.getChildren(all, item.getCode(), item);
			for( SystemClassif x : subtree) {
				// A version whose dateOt is the event date is deleted. An older one is closed at
				// that date, so its past validity remains.
				if (SearchUtils.sameFormatted(x.getDateOt(), date)) {
					this.delete(x);
					deletedCodes.add(x.getCode());
				} else {
					x.setDateDo(date);
					this.save(x);
					closedCodes.add(x.getCode());
				}
			}
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при изтриване на значение от системна класификация.", e);
		}
		// With logic set the method ends here, without checking references.
		if (logic) {
			return;
		}
		// Finds codes used in classifications whose LOGICAL_SOURCE_ID is this classification, with
		// T = 0 marking these rows. A closed code counts only if the referencing row is open or
		// closes after the date.
		String queryString = "select c.CODE_CLASSIF, c.CODE, 0 as T from SYSTEM_CLASSIF_OPIS o inner join SYSTEM_CLASSIF c on c.CODE_CLASSIF = o.ID " +
				"where o.LOGICAL_SOURCE_ID = :CODE_CLASSIF and (c.CODE in (:DEL_IDS) or (c.CODE in (:CLO_IDS) and (c.DATE_DO is null or c.DATE_DO > :CURR_DATE))) " + 
				"order by c.CODE_CLASSIF, c.CODE";
		Query query = this.createNativeQuery(queryString);
		query.setParameter("CODE_CLASSIF", item.getCodeClassif());
		// An empty list is replaced by Long.MAX_VALUE, so the IN clause always has at least one
		// element.
		query.setParameter("DEL_IDS", deletedCodes.isEmpty() ? Long.MAX_VALUE : deletedCodes );
		query.setParameter("CLO_IDS", closedCodes.isEmpty() ? Long.MAX_VALUE : closedCodes );
		query.setParameter("CURR_DATE", date);
		List<Object[]> result = query.getResultList();
		// Template for SYSLOGIC_LIST rows, with {0} filled by VOD and then by POD so that both
		// code columns are checked. T = 1 marks these rows, and distinct drops repeated pairs
		// within one query.
		queryString = "select distinct l.CODE_LIST, l.CODE_{0}, 1 as T from SYSLOGIC_LIST_OPIS o inner join SYSLOGIC_LIST l on l.CODE_LIST = o.ID " +
				"where o.CODE_CLASSIF_{0} = :CODE_CLASSIF and (l.CODE_{0} in (:DEL_IDS) or (l.CODE_{0} in (:CLO_IDS) and (l.DATE_DO is null or l.DATE_DO > :CURR_DATE))) " + 
				"order by l.CODE_LIST, l.CODE_{0}";
		query = this.createNativeQuery(MessageFormat.format(queryString, "VOD" ));
		query.setParameter("CODE_CLASSIF", item.getCodeClassif());
		query.setParameter("DEL_IDS", deletedCodes.isEmpty() ? Long.MAX_VALUE : deletedCodes );
		query.setParameter("CLO_IDS", closedCodes.isEmpty() ? Long.MAX_VALUE : closedCodes );
		query.setParameter("CURR_DATE", date);
		// List results are appended after the classification rows, so every T = 0 row comes before
		// any T = 1 row, which the loop below relies on.
		result.addAll(query.getResultList());
		query = this.createNativeQuery(MessageFormat.format(queryString, "POD" ));
		query.setParameter("CODE_CLASSIF", item.getCodeClassif());
		query.setParameter("DEL_IDS", deletedCodes.isEmpty() ? Long.MAX_VALUE : deletedCodes );
		query.setParameter("CLO_IDS", closedCodes.isEmpty() ? Long.MAX_VALUE : closedCodes );
		query.setParameter("CURR_DATE", date);
		result.addAll(query.getResultList());
		if (result.isEmpty()) {
			return;
		}
		// Format: owner:code,code,;owner:code, ... with "!" separating classification owners from list owners
		StringBuilder references = new StringBuilder();
		// current holds the owner code of the group being written. Long.MAX_VALUE means no group
		// is open, so no ';' is written before the first group or the first list group.
		long current = Long.MAX_VALUE;
		boolean listMode = false;
		for (Object[] row : result) {
			// The first list row switches to list mode once and separates the classification part
			// with '!'. Example: rows (5,10,0), (5,12,0), (7,10,0), (20,10,1) give
			// 5:10,12,;7:10,!20:10,.
			if (SearchUtils.asInteger(row[2]) > 0 && !listMode) {
				listMode = true;
				current = Long.MAX_VALUE;
				if (references.length() > 0) {
					references.append("!");
				}
			}
			long code = SearchUtils.asLong(row[0]);
			if (current != code) {
				if (current != Long.MAX_VALUE) {
					references.append(";");
				}
				current = code;
				references.append(current);
				references.append(":");
			}
			references.append(SearchUtils.asLong(row[1]));
			references.append(",");
		}
		if (references.length() > 0) {
			throw new ObjectInUseException(references.toString());
		}
	}

    /**
     * Returns the current items of the classification with text in the given language, built
     * through the named result mapping. Because of the inner join, an item with no text in that
     * language is left out.
     */
    public List<SystemClassif> filterByCodeClassif(long codeClassif, long lang) throws DbErrorException {
        try {
        	Query query = this.createNativeQuery("select c.ID, c.CODE, c.CODE_CLASSIF, c.CODE_PREV, c.CODE_PARENT, m.TEKST, "
        			+ "c.CODE_EXT, c.LEVEL_NUMBER from SYSTEM_CLASSIF c inner join SYSCLASSIF_MULTILANG m on m.TEKST_KEY = c.TEKST_KEY "
        			+ "where c.CODE_CLASSIF = ? and m.LANG = ? and c.DATE_DO is null", "filterByCodeClassif");
            query.setParameter(1, codeClassif);
            query.setParameter(2, lang);
            return query.getResultList();
        } catch(Exception e) {
            throw new DbErrorException("Възникна грешка при извличане на значения на системна класификация.", e);
        }
    }

    /**
     * Returns every row of the classification, closed versions included, with text in the given
     * language or null when there is none. The select order differs from the entity fields, so row
     * indexes are mapped one by one. The first parameter is the language because it appears in the
     * join before the WHERE.
     */
    public List<SystemClassif> getFullClassif(long codeClassif, long lang) throws DbErrorException {
        try {
            Query query = this.createNativeQuery("select c.ID, c.CODE, c.CODE_PREV, c.CODE_PARENT, m.TEKST, "  
            		+ "c.CODE_EXT, c.LEVEL_NUMBER, c.CODE_CLASSIF, c.DATE_OT, c.DATE_DO, c.DOP_INFO, c.DATE_REG, c.DATE_LAST_MOD  "
            		+ "from SYSTEM_CLASSIF c left outer join SYSCLASSIF_MULTILANG m on m.TEKST_KEY = c.TEKST_KEY and m.LANG = ? " 
            		+ " where c.CODE_CLASSIF = ? ");
            query.setParameter(1, lang);
            query.setParameter(2, codeClassif);
            
            List<Object[]> rez = query.getResultList();
            List<SystemClassif> classif = new ArrayList<>();
            for(Object[] row : rez) {
            	SystemClassif item = new SystemClassif();
            	item.setId(SearchUtils.asLong(row[0]));
            	item.setCode(SearchUtils.asLong(row[1]));
                // CODE_CLASSIF at index 7 is not read; the argument is used instead.
                item.setCodeClassif(codeClassif);
                item.setCodeExt(SearchUtils.asString(row[5]));
            	item.setCodeParent(SearchUtils.asLong(row[3]));
            	item.setCodePrev(SearchUtils.asLong(row[2]));
            	item.setDateOt(SearchUtils.asDate(row[8]));
                item.setDateDo(SearchUtils.asDate(row[9]));
                item.setDopInfo(SearchUtils.asString(row[10]));
            	item.setLevelNumber(SearchUtils.asInteger(row[6]));
                item.setTekst(SearchUtils.asString(row[4]));
                item.setDateReg(SearchUtils.asDate(row[11]));
                item.setDateLastMod(SearchUtils.asDate(row[12]));
            	classif.add(item);
            }
            return classif;
        } catch(Exception e) {
            throw new DbErrorException("Възникна грешка при извличане на значения на системна класификация.", e);
        }
    }

    /**
     * Takes the latest dateOt across all versions, truncated by formatDate. An empty
     * classification gives SearchUtils.systemMinDate().
     */
    public Date findMaxDate(long codeClassif) throws DbErrorException {
    	Date date = null;
    	try {
			Query query = this.createQuery("select max (x.dateOt) as maxDate from SystemClassif x where x.codeClassif = ?1");
			query.setParameter(1, codeClassif);
			date = SearchUtils.asDate(query.getSingleResult());
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при определяне на последна дата на промяна на системна класификация.", e);
		}
    	return (date == null) ? SearchUtils.systemMinDate() : SearchUtils.formatDate(date);
    }

    /**
     * Moves the item to follow prev under parent, keeping its subtree. When lastChild is given,
     * the item stays where it is and its direct children are lifted into that place instead, with
     * newNext linked after lastChild. Nothing happens when parent and prev are unchanged.
     */
    public void moveItem(SystemClassif item, long prev, long parent, Date dateSabitie, SystemClassif lastChild) throws DbErrorException {
    	if ((item.getCodeParent() == parent) && (item.getCodePrev() == prev)) {
    		return;
    	}
    	Date date = SearchUtils.formatDate(dateSabitie);
    	List<SystemClassif> all = this.findByCodeClassif(item.getCodeClassif());
    	try {
	    	// All three lookups run before any reorder, because afterwards the moved item itself
	    	// would be the current row at (prev, parent). In lifting mode the item keeps its
	    	// place, so its old follower is left alone.
	    	SystemClassif oldNext = (lastChild == null) ? findByCodePrevParent(item.getCodeClassif(), item.getCode(), item.getCodeParent()) : null;
    		SystemClassif newNext = findByCodePrevParent(item.getCodeClassif(), prev, parent);
	    	SystemClassif newParent = findByCode(item.getCodeClassif(), parent, false);
	    	if (oldNext != null) {
	    		this.reorder(item.getCodePrev(), date, oldNext, false);
	    	} 
	    	// The row that followed prev now follows the moved item, or follows lastChild when
	    	// children are lifted.
	    	if (newNext != null) {
	    		this.reorder((lastChild == null) ? item.getCode() : lastChild.getCode(), date, newNext, false);
	    	}
	    	// A null parent means top level, level 1. Example: moving under a level-2 parent gives
	    	// level 3, and an item previously at level 1 gives diffLevels 2 for its whole subtree.
	    	// Lifted children take newLevel themselves, one level less than under the item.
	    	int newLevel = (newParent != null) ? newParent.getLevelNumber() + 1 : 1;
	    	int diffLevels = newLevel - item.getLevelNumber() - ((lastChild == null) ? 0 : 1);
	    	// The item is relinked only when it moves itself. reorder makes a new version if its
	    	// dateOt differs from the date.
	    	if (lastChild == null) {
	    		item.setLevelNumber(newLevel);
	    		item.setCodeParent(parent);
	    		this.reorder(prev, date, item, false);
	    	}
	    	// Descendants come from the list read before any change. Each one gets the level
	    	// shift. When lifting, direct children also get the new parent, and the first of them
	    	// (codePrev 0) now follows prev.
	    	if ((diffLevels != 0) || (lastChild != null)) {
	    		List<SystemClassif> children = SysClassifUtils.getChildren(all, item.getCode(), null);
	    		for (SystemClassif x : children) {
	    			x.setLevelNumber(x.getLevelNumber() + diffLevels);
	    			long newPrev = x.getCodePrev();
	    			if ((lastChild != null) && (x.getCodeParent() == item.getCode())) {
	    				x.setCodeParent(parent);
	    				if (x.getCodePrev() == 0L) {
	    					newPrev = prev;
	    				}
	    			}
	    			this.reorder(newPrev, date, x, false);
	    		}
	    	}
	    } catch (DbErrorException e) {
	    	throw e;
	    } catch (Exception e) {
			throw new DbErrorException("Възникна грешка при премесвтване на значение от системна класификация.", e);
		}
    }
    
    /**
     * Inserts the item as given, code included, with a fresh text key and its translations. No
     * level, date or chain handling is done.
     */
    public void doSimpleSave(SystemClassif item) throws DbErrorException {
		item.setTekstKey(generateTekstKey());
		this.save(item);
		this.saveTranslations(item);
    }

    /**
     * Inserts a new current item dated at the event date and splices it after codePrev. It sits at
     * level 1 at top level, or one level below its parent. Example: a parent at level 2 gives
     * level 3, and a parent code that finds no current row gives level 1.
     */
    public void saveItem(SystemClassif item, Date dateSabitie, boolean logic) throws DbErrorException {
		Date date = SearchUtils.formatDate(dateSabitie);
		int level = 1;
		try {
			if (item.getCodeParent() != 0L) {
				SystemClassif parent = findByCode(item.getCodeClassif(), item.getCodeParent(), false);
				if (parent != null) {
					level += parent.getLevelNumber();
				}
			}
			// Looked up before the save, since afterwards the new item itself would match
			// (codePrev, codeParent).
			SystemClassif next = findByCodePrevParent(item.getCodeClassif(), item.getCodePrev(), item.getCodeParent());
			item.setDateOt(date);
			item.setDateDo(null);
			item.setLevelNumber(level);
			// With logic set, the caller's code is kept and no text key or translations are
			// written. Otherwise the code is the next free one.
			if (logic) {
				item.setTekstKey(0L);
			} else {
				item.setTekstKey(generateTekstKey());
				item.setCode(this.generateCode(item.getCodeClassif()));
			}
			this.save(item);
			if (!logic) {
				this.saveTranslations(item);
			}
			// The former follower now points at the new code, which puts the item into the chain.
			if (next != null) {
				this.reorder(item.getCode(), date, next, false);
			}
		} catch (DbErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при добавяне на значение на системна класификация.", e);
		}
	}

    /**
     * With keepHistory and a dateOt other than the event date, the change becomes a new version
     * with its own text key and translations, and the old row is closed. Otherwise the row and its
     * translations are updated in place.
     */
    public void updateItem(SystemClassif item, Date dateSabitie, boolean keepHistory) throws DbErrorException {
    	if (keepHistory) {
	    	if (!SearchUtils.sameFormatted(item.getDateOt(), dateSabitie)) {
	    		try {
					reorder(item.getCodePrev(), SearchUtils.formatDate(dateSabitie), item, true);
				} catch (DbErrorException e) {
					throw e;
				} catch (Exception e) {
					throw new DbErrorException("Възникна грешка при промяна на значение от системна класификация.", e);
				}
				return;
	    	}
    	}
    	SystemClassif merged = this.save(item);
    	this.updateTranslations(item, merged);
    }

    /**
     * The next code is one above the highest code in any row of the classification, closed rows
     * included, so codes of closed items are not reused. Example: a highest code of 7 gives 8, and
     * no rows give 1.
     */
    protected long generateCode(long codeClassif) throws DbErrorException {
        try {
            Query query = this.createNativeQuery("select max (CODE) as MAX_CODE from SYSTEM_CLASSIF where CODE_CLASSIF = ?");
            query.setParameter(1, codeClassif);
            Long max = SearchUtils.asLong(query.getSingleResult());
            return (max == null) ? 1L : max.longValue() + 1;
        } catch(Exception e) {
            throw new DbErrorException("Възникна грешка при генериране на следващ код за класификация.", e);
        }
    }

	@Override
	protected String getMultilangTableName() {
		return "SYSCLASSIF_MULTILANG";
	}

	@Override
	protected boolean isDeleteTranslationsAllowed(SystemClassif entity) {
		Query check = createNativeQuery("select count (c.ID) as cnt from SYSTEM_CLASSIF c inner join SYSCLASSIF_MULTILANG m " + 
				"on c.TEKST_KEY = m.TEKST_KEY where c.ID <> ? and m.TEKST_KEY = ?");
		check.setParameter(1, entity.getId());
		check.setParameter(2, entity.getTekstKey());
        long count = SearchUtils.asLong(check.getSingleResult());
        return (count == 0L);
	}

	@Override
	protected boolean isSpecificTranslations() {
		return true;
	}

	/**
	 * Returns the current row for the code, or the first one if the query finds several, or null.
	 * With allData set it also loads the translations.
	 */
	public SystemClassif findByCode(long codeClassif, long code, boolean allData) throws DbErrorException {
		Query query = this.createQuery("from SystemClassif x where x.codeClassif = ?1 and x.code = ?2 and x.dateDo is null");
		query.setParameter(1, codeClassif);
		query.setParameter(2, code);
		List<SystemClassif> list = query.getResultList();
		SystemClassif sc = (list.size() == 0) ? null : list.get(0);
		if ((sc != null) && allData) {
			setTranslations(sc);
		}
		return sc;
	}
	
	/**
	 * Returns all current rows of the classification, leaving closed versions out.
	 */
	List<SystemClassif> findByCodeClassif(long codeClassif) {
		Query query = this.createQuery("from SystemClassif x where x.codeClassif = ?1 and x.dateDo is null");
		query.setParameter(1, codeClassif);
		return query.getResultList();
	}
	
	/**
	 * Finds the current sibling under codeParent whose codePrev is the given code, that is, the
	 * item that follows it. Returns null if there is none.
	 */
	SystemClassif findByCodePrevParent(long codeClassif, long codePrev, long codeParent) {
		Query query = this.createQuery("from SystemClassif x where x.codeClassif = ?1 and x.codeParent = ?2 and x.codePrev = ?3 and x.dateDo is null");
		query.setParameter(1, codeClassif);
		query.setParameter(2, codeParent);
		query.setParameter(3, codePrev);
		List<SystemClassif> list = query.getResultList();
		return (list.size() == 0) ? null : list.get(0);
	}
	
	/**
	 * Copies an item into another classification as a new row with the same code, links and dates,
	 * but with its own text key and translations.
	 */
	void saveFromSource(SystemClassif source, Long codeClassif) throws DbErrorException {
		try {
			SystemClassif item = source.clone();
			item.setId(null);
			item.setCodeClassif(codeClassif);
			item.setTekstKey(generateTekstKey());
			this.save(item);
			this.saveTranslations(item);
		} catch (DbErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при запис на значение от класификация източник.", e);
		}
	}
	
	/**
	 * Sets codePrev on the item, which the caller may already have changed in other ways. If the
	 * item started on this date, the row is saved in place. Otherwise the stored row is closed at
	 * the date and a copy holding the caller's values becomes the current version. formatted must
	 * already have passed through formatDate, as every caller does.
	 */
	private void reorder(long codePrev, Date formatted, SystemClassif item, boolean newTekst) 
			throws DbErrorException, CloneNotSupportedException {
		if (SearchUtils.sameFormatted(item.getDateOt(), formatted)) {
			item.setCodePrev(codePrev);
			this.save(item);
		} else {
			SystemClassif newItem = item.clone();
			// The closed row keeps its stored values; the caller's changes go to the new version.
			SystemClassif old = getEntityManager().find(SystemClassif.class, item.getId());
			getEntityManager().refresh(old);
			old.setDateDo(formatted);
			this.save(old);
			newItem.setId(null);
			newItem.setDateOt(formatted);
			newItem.setDateDo(null);
			newItem.setCodePrev(codePrev);
			// newTekst gives the new version its own text key and translations, so the closed row
			// keeps its own text.
			if (newTekst) {
				newItem.setTekstKey(generateTekstKey());
			}
			this.save(newItem);
			if (newTekst) {
				this.saveTranslations(newItem);
			}
		}
	}
}
