/*
 * Builds dynamic classifications as flat lists of SystemClassif items, each tagged with the
 * caller's codeClassif. The sources are database tables, other system classifications read through
 * the BaseSystemData given to the constructor, or a web service. Every list encodes its tree
 * through the level number, the parent code and a codePrev that names the sibling placed just
 * before an item, with 0 for the first sibling, so list order and these links must agree. Builders
 * whose sources have dates first cut the timeline into periods from the rows' start and end dates,
 * then repeat the tree once per period with that period's dateOt and dateDo. Most failures are
 * wrapped in DbErrorException, but some builders only log and return what they built so far.
 */
package com.jaldeza.system;

import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.utils.DateUtils;
import com.jaldeza.system.utils.SearchUtils;
import com.jaldeza.system.ws.ClassificationsPortType;
import com.jaldeza.system.ws.GetNomenclatureRequest;
import com.jaldeza.system.ws.GetNomenclatureResult;
import com.jaldeza.system.ws.NomenclatureElement;
import com.jaldeza.system.ws.client.WSClient;
import com.jaldeza.system.ws.client.WSClientException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysClassifAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(SysClassifAdapter.class);
	/**
	 * Source of decoded item names, settings values and the system classifications that several
	 * builders reshape; the shown code only reads it after construction.
	 */
	protected BaseSystemData sd;

	/**
	 * Keeps the given BaseSystemData for all builders; nothing is loaded until a builder is
	 * called.
	 */
	public SysClassifAdapter(BaseSystemData sd) {
		this.sd = sd;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return зареждане на всички потребители
	 * 
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> buildClassUsers(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		SystemClassif item;
		// Code of the user added last, so each item links to the one before it in username order;
		// the first user gets 0.
		long codePrev = 0;
		String tekst;
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		try {
			Query query = JPA.getUtil().getEntityManager()
					.createNativeQuery("select USER_ID, USERNAME, NAMES from ADM_USERS order by username");
			List<Object[]> rez = query.getResultList();
			for (Object[] row : rez) {
				item = new SystemClassif();
				// The user id serves as both id and code, and every user is a level-1 item under
				// parent 0.
				item.setId(SearchUtils.asLong(row[0]));
				item.setCode(SearchUtils.asLong(row[0]));
				item.setCodeParent(0L);
				item.setCodePrev(codePrev);
				item.setCodeClassif(codeClassif);
				item.setLevelNumber(1);
				// All users share the fixed start 01.01.1900 and get no end date here, so they
				// count as valid on any later date.
				item.setDateOt(sdf.parse("01.01.1900"));
				tekst = SearchUtils.asString(row[1]);
				// NAMES is optional: with it the text reads "USERNAME (NAMES)", without it only
				// the username is shown.
				if (row[2] != null) {
					tekst += " (" + row[2] + ")";
				}
				item.setTekst(tekst);
				codePrev = item.getCode();
				classif.add(item);
			}

		} catch (Exception e) {
			// Any failure, including a parse or query error, is rethrown with its cause kept.
			throw new DbErrorException("Възникна грешка при при изграждане на класификация на потребители ! .", e);
		}

		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return Зарежда списък от информационни модели като динамична класификация
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> buildModelList(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> list = new ArrayList<>();
		try {
			Query query = JPA.getUtil().getEntityManager()
					.createNativeQuery("select a.AIS_ID, a.SYSNAME, a.DB_NAME, mm.TEKST from MODEL_AIS a inner join MODEL_MULTILANG mm on mm.TEKST_KEY = a.TEKST_KEY where a.AIS_TYPE <> 2 and mm.LANG = ? order by a.AIS_TYPE, mm.TEKST");
			// Only text in the requested language is joined, so a model with no MODEL_MULTILANG
			// row for that language is left out by the inner join.
			query.setParameter(1, lang);
			List<Object[]> models = query.getResultList();
			long codePrev = 0;
			SystemClassif current;
			// One timestamp taken before the loop is the dateOt of every model, so all items share
			// the same start.
			Date dateOt = new Date();
			for (Object[] model : models) {
				// Id and code are both AIS_ID. SYSNAME and DB_NAME fill the last two constructor
				// slots, the first of which buildInfoModelClassif uses for codeExt.
				current = new SystemClassif(
						SearchUtils.asLong(model[0]),
						SearchUtils.asLong(model[0]),
						codeClassif, 1, 0L, codePrev,
						SearchUtils.asString(model[3]),
						dateOt, null,
						SearchUtils.asString(model[1]),
						SearchUtils.asString(model[2]));
				list.add(current);
				codePrev = current.getCode();
			}
			return list;
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при формиранр на списък от информационни модели като динамична класификация.", e);
		}
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return Зарежда списък от елементи на информационен модел като динамична класификация
	 * @throws DbErrorException
	 */
	public List<SystemClassif> buildInfoModelClassif(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> list = new ArrayList<>();
		// -1 means no model was resolved, and the check after the try then returns an empty list.
		long aisId = -1;
		try {
			Query querySelected = JPA.getUtil().getEntityManager()
					.createNativeQuery("select a.AIS_ID from MODEL_AIS a where DYN_CODE_CLASSIF = ?")
					.setParameter(1, codeClassif);
			List<Object> idsSelected = querySelected.getResultList();
			// A model is used only if exactly one MODEL_AIS row is bound to this codeClassif. Zero
			// or several matches fall back to SysConstants.SYSTEM_MODEL_ID, and if that is null
			// too, aisId stays -1.
			if (idsSelected.size() == 1) {
				aisId = SearchUtils.asLong(idsSelected.get(0));
			} else {
				if (SysConstants.SYSTEM_MODEL_ID != null) {
					aisId = SysConstants.SYSTEM_MODEL_ID;
				}
			}
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при определяне на АИС за създаване на динамична класификация.", e);
		}

		if (aisId == -1) {
			return list;
		}

		// cObj and cAttr hold the last object and the last attribute added, which gives codePrev
		// for the next sibling at each level. cAttr is reset for every object, so each object's
		// attribute chain starts at 0.
		SystemClassif cObj = null;
		SystemClassif cAttr = null;
		String codeExt = null;
		String tekst = null;
		// All items share this one timestamp, both as dateOt and as the date for decoding type
		// names.
		Date date = new Date();
		// Rows are CODE, SYSNAME, OBJECT_TYPE, text and OBJECT_ID. The whole list is also kept so
		// that attribute targets can be resolved against it.
		List<Object[]> objects = findInfoModelObjects(aisId, lang);
		for (Object[] object : objects) {
			long code = SearchUtils.asLong(object[0]);
			long codeParent = 0;
			long codePrev = cObj == null ? 0 : cObj.getCode();
			codeExt = SearchUtils.asString(object[1]);
			// Object text is the decoded OBJECT_TYPE name, a space, then the object's own text; a
			// type decoded as X and text Y give "X Y".
			tekst = getSd().decodeItem(SysConstants.CODE_CLASSIF_OBJECTS, SearchUtils.asLong(object[2]), lang, date, userId) + " " + SearchUtils.asString(object[3]);
			cObj = new SystemClassif(code, code, codeClassif, 1, codeParent, codePrev, tekst, date, null, codeExt, null);
			list.add(cObj);
			cAttr = null;
			// The attributes that follow become level-2 children of this object, linked by its
			// CODE.
			codeParent = code;

			// Attributes are fetched by the object's OBJECT_ID, not its CODE, with one query per
			// object.
			List<Object[]> attrs = findInfoModelObjectAttrs(SearchUtils.asLong(object[4]), lang);
			for (Object[] attr : attrs) {
				code = SearchUtils.asLong(attr[0]);
				codePrev = cAttr == null ? 0 : cAttr.getCode();
				// codeExt joins the object and attribute SYSNAME values with a hyphen; object
				// "doc" and attribute "num" give "doc-num".
				codeExt = SearchUtils.asString(object[1]) + "-" + SearchUtils.asString(attr[1]);

				// When the attribute refers to another object, that object's row is looked up
				// among the loaded objects so its text can be shown.
				Object[] attrObject = exploreInfoModelObjects(objects, attr);

				// Text is the attribute text, then in parentheses the decoded ATTR_TYPE and, if a
				// target object was found, its text: "Name (Type Target)" or "Name (Type)".
				tekst = SearchUtils.asString(attr[3]) +
						" (" +
						getSd().decodeItem(SysConstants.CODE_CLASIF_TYPE_ATTRIB, SearchUtils.asLong(attr[2]), lang, date, userId) +
						(attrObject != null ? " " + attrObject[3] : "") +
						")";
				cAttr = new SystemClassif(code, code, codeClassif, 2, codeParent, codePrev, tekst, date, null, codeExt, null);
				list.add(cAttr);
			}
		}

		return list;
	}

	/**
	 * Scans the loaded objects for the one whose CODE equals the attribute's ATTR_OBJECT column.
	 * Returns null when ATTR_OBJECT is null or 0, and also when no loaded object matches, such as
	 * a target outside the chosen model or one without text in the language.
	 */
	private Object[] exploreInfoModelObjects(List<Object[]> objects, Object[] attr) {
		Long attrObjectCode = SearchUtils.asLong(attr[5]);
		if (attrObjectCode != null && attrObjectCode != 0) {
			for (Object[] t : objects) {
				if (attrObjectCode.equals(SearchUtils.asLong(t[0]))) {
					return t;
				}
			}
		} else {
			return null;
		}
		return null;
	}

	/**
	 * Returns CODE, SYSNAME, ATTR_TYPE, text, ATTR_ID and ATTR_OBJECT for one object. The query
	 * has no ORDER BY, so attribute sibling order follows the database's row order.
	 */
	private List<Object[]> findInfoModelObjectAttrs(long objectId, long lang) throws DbErrorException {
		try {
			Query query = JPA.getUtil().getEntityManager()
					.createNativeQuery("select a.CODE, a.SYSNAME, a.ATTR_TYPE, mm.TEKST, a.ATTR_ID, a.ATTR_OBJECT from MODEL_ATTRIBUTES a inner join MODEL_MULTILANG mm on mm.TEKST_KEY = a.TEKST_KEY where a.OBJECT_ID = ? and mm.LANG = ?");
			query.setParameter(1, objectId);
			query.setParameter(2, lang);
			return query.getResultList();
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при извличане на елементи на информационен модел.", e);
		}
	}

	/**
	 * Returns the model's objects that have text in the given language, ordered by OBJECT_TYPE,
	 * SORT_NO and text; this order becomes the sibling order at level 1.
	 */
	private List<Object[]> findInfoModelObjects(long aisId, long lang) throws DbErrorException {
		try {
			Query query = JPA.getUtil().getEntityManager()
					.createNativeQuery("select o.CODE, o.SYSNAME, o.OBJECT_TYPE, m.TEKST, o.OBJECT_ID from MODEL_OBJECTS o inner join MODEL_MULTILANG m on m.TEKST_KEY = o.TEKST_KEY" +
							" where o.AIS_ID = ? and m.LANG = ? order by o.OBJECT_TYPE, o.SORT_NO, m.TEKST");
			query.setParameter(1, aisId);
			query.setParameter(2, lang);
			return query.getResultList();
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка при извличане на елементи на информационен модел.", e);
		}
	}

	private BaseSystemData getSd() {
		return sd;
	}


	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param args
	 *            - опции за генериране от услуга
	 * @return Извиква уеб услуга, която формира системна класификация
	 * 
	 * @throws DbErrorException
	 */
	public List<SystemClassif> buildByWebService(Long codeClassif, Long lang, String[] args) throws DbErrorException {

		// args[0] is a settings key whose value is the service URL, and args[1] is the request
		// argument. Both are trimmed to null when blank, and args must hold at least two entries.
		String url = getSd().getSettingsValue(SearchUtils.trimToNULL(args[0]));
		String arg = SearchUtils.trimToNULL(args[1]);

		LOGGER.debug("Зареждане на динамична класификация чрез уеб услуга. CodeClassif=" + codeClassif + "OPTION_VALUE=" + url + ";ARG=" + arg);
		GetNomenclatureRequest request = new GetNomenclatureRequest();

		request.setRequestArgument(arg);

		// The optional args[2] sets toLevel. A non-numeric value is logged and the request is sent
		// without toLevel.
		if (args.length > 2) {
			String toLevel = SearchUtils.trimToNULL(args[2]);

			if (toLevel != null) {
				try {
					request.setToLevel(Integer.valueOf(toLevel));
				} catch (NumberFormatException e) {
					LOGGER.error("Не е дефинирана правилно класификацията-" + e.getMessage(), e);
				}
			}
		}

		// The language id is sent as its decimal string, so 1 becomes "1"; with a null lang no
		// language is set.
		if (lang != null) {
			request.setLanguage(String.valueOf(lang));
		}

		List<SystemClassif> list = new ArrayList<>();
		try {
			// Only WSClientException is caught and wrapped; other runtime errors from the call
			// pass through unchanged.
			GetNomenclatureResult result = WSClient.invoke(url, ClassificationsPortType.class, null, GetNomenclatureResult.class, "Classifications", "http://meta.data.bg/Classifications", "getNomenclature", request);

			// Any status other than "OK" yields an empty list without an error.
			if ("OK".equals(result.getStatus())) {
				List<NomenclatureElement> elements = result.getNomenclature().getElement();

				for (NomenclatureElement e : elements) {
					// A missing level defaults to 1. Code, parent, previous code and dates are
					// taken from the service as given, so the service must deliver a consistent
					// codePrev chain.
					int level = e.getLevel() == null ? 1 : e.getLevel().intValue();
					list.add(new SystemClassif(
							SearchUtils.asLong(e.getCode()),
							SearchUtils.asLong(e.getCode()),
							codeClassif, level,
							SearchUtils.asLong(e.getCodeParent()),
							SearchUtils.asLong(e.getCodePrev()),
							e.getName(),
							DateUtils.toDate(e.getDateFrom()),
							DateUtils.toDate(e.getDateTo()),
							e.getCodeExt(), null)
					);

				}
			}
		} catch (WSClientException e) {
			LOGGER.error(e.getMessage(), e);
			throw new DbErrorException(e.getMessage(), e);
		}

		return list;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return изграждане на класификация от нивата на СК 10091 със субектите от jobs_administration
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> createAdmRegisterNivaPJobs(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		try {

			// Sorted, duplicate-free set of every start and end date of the subjects, used as
			// period boundaries.
			TreeSet<Date> dates = new TreeSet<>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			List<SystemClassif> adm;
			List<Object[]> subjects;
			ArrayList<Long[]> periods;
			Long[] period;
			Date datBeg;
			Date datEnd;
			Query q;

			String sql = "select id, ime from ekatte_oblasti order by ime";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);
			// Regions ordered by name; they are used only under the item whose original code is 9.
			List<Object[]> oblasti = q.getResultList();

			// Subject columns by index: 0 id, 1 name, 2 adm_level, 3 date_from, 4 date_to, 5
			// region, 6 date_reg, 7 date_last_mod.
			sql = "select id, subject_name, adm_level, date_from, date_to, region, date_reg, date_last_mod from jobs_administration order by subject_name";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);

			subjects = q.getResultList();
			for (Object[] row : subjects) {
				if (row[3] != null) {
					dates.add(SearchUtils.asDate(row[3]));
				}
				if (row[4] != null) {
					dates.add(SearchUtils.asDate(row[4]));
				}
			}

			periods = new ArrayList<>();
			// A single distinct date gives one open period starting on it, no date one open period
			// from 01.01.1900.
			if (dates.size() <= 1) {
				period = new Long[2];
				period[0] = (dates.isEmpty() ? SearchUtils.systemMinDate() : dates.iterator().next()).getTime();
				period[1] = null;

				periods.add(period);
			} else {
				// Consecutive dates form closed periods, and the last date opens a final period
				// with no end. For dates d1 < d2 < d3 the steps give [d1,d2], [d2,d3] and [d3,
				// open]; no period covers times before d1.
				datBeg = null;
				datEnd = null;
				for (Date dat : dates) {
					if (datBeg == null) {
						datBeg = dat;
					} else {
						if (datEnd == null) {
							datEnd = dat;
						} else {
							datBeg = datEnd;
							datEnd = dat;
						}
					}
					if (datBeg != null && datEnd != null) {
						period = new Long[2];
						period[0] = datBeg.getTime();
						period[1] = datEnd.getTime();

						periods.add(period);
					}
				}
				period = new Long[2];
				period[0] = datEnd.getTime();
				period[1] = null;

				periods.add(period);
			}

			classif = new ArrayList<>();

			// The whole tree is rebuilt for each period from classification 10091 as valid on the
			// period's start. Each item therefore appears once per period, carrying that period's
			// dateOt and dateDo.
			for (Long[] tek : periods) {
				datBeg = new Date(tek[0].longValue());
				adm = sd.getSysClassification(10091L, datBeg, lang, userId);
				for (SystemClassif item : adm) {
					// The fetched items are changed in place. Their codes, parents, previous codes
					// and ids are negated, so code 4 becomes -4, which sets them apart from
					// positive subject ids used unchanged for the children.
					item.setCodeClassif(codeClassif);
					item.setCode(-item.getCode());
					item.setCodeParent(-item.getCodeParent());
					item.setCodePrev(-item.getCodePrev());
					item.setDateOt(datBeg);
					item.setId(-item.getId());
					if (tek[1] == null) {
						item.setDateDo(null);
					} else {
						item.setDateDo(new Date(tek[1].longValue()));
					}
					classif.add(item);

					// The item with original code 9 gets an extra region layer. Each region
					// becomes its level-2 child, and subjects with adm_level 9 whose region
					// matches go under that region at level 3.
					if (item.getCode() == -9) {
						long codePrevObl = 0;
						for (Object[] ob : oblasti) {
							SystemClassif obItem = new SystemClassif();
							obItem.setCodeClassif(codeClassif);
							// A region's code and id are its id times -10000, so region id 3 gives
							// -30000 and stays negative like the other non-subject nodes.
							obItem.setCode(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setCodeParent(item.getCode());
							obItem.setCodePrev(codePrevObl);
							obItem.setDateOt(datBeg);
							obItem.setLevelNumber(2);
							obItem.setId(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setTekst("Област " + SearchUtils.asString(ob[1]));
							if (tek[1] == null) {
								obItem.setDateDo(null);
							} else {
								obItem.setDateDo(new Date(tek[1].longValue()));
							}
							classif.add(obItem);

							codePrevObl = obItem.getCode();
							// The subject chain restarts at 0 under each region.
							long codePrevAdm = 0;
							for (Object[] row : subjects) {
								// Subjects without a region are skipped. Region ids are compared
								// as primitive longs, not as boxed objects.
								if (row[5] != null && SearchUtils.asLong(row[5]).longValue() == SearchUtils.asLong(ob[0]).longValue()) {
									if (SearchUtils.asLong(row[2]).longValue() == 9 && isSubjectInPeriod(row, tek)) {

										SystemClassif childItem = new SystemClassif();
										childItem.setCodeClassif(codeClassif);
										childItem.setCode(SearchUtils.asLong(row[0]));
										childItem.setCodeParent(obItem.getCode());
										childItem.setCodePrev(codePrevAdm);
										childItem.setDateOt(datBeg);
										childItem.setLevelNumber(3);
										childItem.setId(SearchUtils.asLong(row[0]));
										childItem.setTekst(SearchUtils.asString(row[1]));
										if (tek[1] == null) {
											childItem.setDateDo(null);
										} else {
											childItem.setDateDo(new Date(tek[1].longValue()));
										}
										childItem.setDateReg(SearchUtils.asDate(row[6]));
										childItem.setDateLastMod(SearchUtils.asDate(row[7]));
										classif.add(childItem);

										codePrevAdm = childItem.getCode();
									}
								}
							}

						}

					} else {
						// Every other item collects, as level-2 children in name order, the
						// subjects of the period whose adm_level equals its original code;
						// adm_level 3 goes under item -3.
						long codePrev = 0;
						for (Object[] row : subjects) {
							if (SearchUtils.asLong(row[2]).longValue() == -item.getCode() && isSubjectInPeriod(row, tek)) {

								SystemClassif childItem = new SystemClassif();
								childItem.setCodeClassif(codeClassif);
								childItem.setCode(SearchUtils.asLong(row[0]));
								childItem.setCodeParent(item.getCode());
								childItem.setCodePrev(codePrev);
								childItem.setDateOt(datBeg);
								childItem.setLevelNumber(2);
								childItem.setId(SearchUtils.asLong(row[0]));
								childItem.setTekst(SearchUtils.asString(row[1]));
								if (tek[1] == null) {
									childItem.setDateDo(null);
								} else {
									childItem.setDateDo(new Date(tek[1].longValue()));
								}
								childItem.setDateReg(SearchUtils.asDate(row[6]));
								childItem.setDateLastMod(SearchUtils.asDate(row[7]));
								classif.add(childItem);

								codePrev = childItem.getCode();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The cause is not attached to this exception, so the caller sees only this message.
			throw new DbErrorException("Грешка при изграждане на динамична системна класификация !");
		}
		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return изграждане на класификация за ПДОИ
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> createAdmRegisterNivaPDoi(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		try {

			TreeSet<Date> dates = new TreeSet<>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			List<SystemClassif> adm;
			List<Object[]> subjects;

			ArrayList<Long[]> periods;
			Long[] period;
			Date datBeg;
			Query q;


			String sql = "select id, ime from ekatte_oblasti order by ime";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);
			List<Object[]> oblasti = q.getResultList();


			// Only subjects still open are loaded: those with no date_to or one not before
			// current_date. createAdmRegisterNivaFullPDoi loads the closed ones separately.
			sql = "select id, subject_name, adm_level, date_from, date_to, region, date_reg, date_last_mod from pdoi_response_subject " +
					"where (date_to is null or date_to >= current_date ) " +
					" order by subject_name";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);
			subjects = q.getResultList();
			for (Object[] row : subjects) {
				if (row[3] != null) {
					dates.add(SearchUtils.asDate(row[3]));
				}
				if (row[4] != null) {
					dates.add(SearchUtils.asDate(row[4]));
				}
			}


			periods = new ArrayList<>();

			// The running start begins at 01.01.1900; the current time is used only if parsing
			// fails.
			try {
				datBeg = sdf.parse("01.01.1900");
			} catch (ParseException e) {
				datBeg = new Date();
			}

			// The sorted dates are walked with datBeg holding the previous date. A closed period
			// from datBeg to each date reached is added unless the two are equal, and datBeg then
			// moves to that date. The final open period starts at the last date, or at 01.01.1900
			// when no subject has dates. datBeg is its own parsed Date, so setTime leaves the
			// set's dates untouched.
			for (Date datEnd_tek : dates) {
				if (!datBeg.equals(datEnd_tek)) {
					period = new Long[2];
					period[0] = datBeg.getTime();
					period[1] = datEnd_tek.getTime();

					periods.add(period);
				}
				datBeg.setTime(datEnd_tek.getTime());
			}
			period = new Long[2];
			period[0] = datBeg.getTime();
			period[1] = null;
			periods.add(period);

			classif = new ArrayList<>();

			for (Long[] tek : periods) {
				datBeg = new Date(tek[0].longValue());
				// The tree comes from classification 10024 as of each period start. The rest of
				// the layout matches createAdmRegisterNivaPJobs, including the region layer under
				// code 9.
				adm = sd.getSysClassification(10024L, datBeg, lang, userId);
				for (SystemClassif item : adm) {
					item.setCodeClassif(codeClassif);
					item.setCode(-item.getCode());
					item.setCodeParent(-item.getCodeParent());
					item.setCodePrev(-item.getCodePrev());
					item.setDateOt(datBeg);
					item.setId(-item.getId());
					if (tek[1] == null) {
						item.setDateDo(null);
					} else {
						item.setDateDo(new Date(tek[1].longValue()));
					}
					classif.add(item);

					if (item.getCode() == -9) {
						long codePrevObl = 0;
						for (Object[] ob : oblasti) {
							SystemClassif obItem = new SystemClassif();
							obItem.setCodeClassif(codeClassif);
							obItem.setCode(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setCodeParent(item.getCode());
							obItem.setCodePrev(codePrevObl);
							obItem.setDateOt(datBeg);
							obItem.setLevelNumber(2);
							obItem.setId(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setTekst("Област " + SearchUtils.asString(ob[1]));
							if (tek[1] == null) {
								obItem.setDateDo(null);
							} else {
								obItem.setDateDo(new Date(tek[1].longValue()));
							}
							classif.add(obItem);

							codePrevObl = obItem.getCode();
							long codePrevAdm = 0;
							for (Object[] row : subjects) {
								if (row[5] != null && SearchUtils.asLong(row[5]).longValue() == SearchUtils.asLong(ob[0]).longValue()) {
									if (SearchUtils.asLong(row[2]).longValue() == 9 && isSubjectInPeriod(row, tek)) {

										SystemClassif childItem = new SystemClassif();
										childItem.setCodeClassif(codeClassif);
										childItem.setCode(SearchUtils.asLong(row[0]));
										childItem.setCodeParent(obItem.getCode());
										childItem.setCodePrev(codePrevAdm);
										childItem.setDateOt(datBeg);
										childItem.setLevelNumber(3);
										childItem.setId(SearchUtils.asLong(row[0]));
										childItem.setTekst(SearchUtils.asString(row[1]));
										if (tek[1] == null) {
											childItem.setDateDo(null);
										} else {
											childItem.setDateDo(new Date(tek[1].longValue()));
										}
										childItem.setDateReg(SearchUtils.asDate(row[6]));
										childItem.setDateLastMod(SearchUtils.asDate(row[7]));

										classif.add(childItem);

										codePrevAdm = childItem.getCode();
									}
								}
							}

						}

					} else {
						long codePrev = 0;
						for (Object[] row : subjects) {
							if (SearchUtils.asLong(row[2]).longValue() == -item.getCode() && isSubjectInPeriod(row, tek)) {

								SystemClassif childItem = new SystemClassif();
								childItem.setCodeClassif(codeClassif);
								childItem.setCode(SearchUtils.asLong(row[0]));
								childItem.setCodeParent(item.getCode());
								childItem.setCodePrev(codePrev);
								childItem.setDateOt(datBeg);
								childItem.setLevelNumber(2);
								childItem.setId(SearchUtils.asLong(row[0]));
								childItem.setTekst(SearchUtils.asString(row[1]));
								if (tek[1] == null) {
									childItem.setDateDo(null);
								} else {
									childItem.setDateDo(new Date(tek[1].longValue()));
								}
								childItem.setDateReg(SearchUtils.asDate(row[6]));
								childItem.setDateLastMod(SearchUtils.asDate(row[7]));
								classif.add(childItem);

								codePrev = childItem.getCode();
							}
						}
					}
				}
			}


		} catch (Exception e) {
			// Errors are only logged, and the caller gets whatever items were added before the
			// failure, possibly an empty list.
			LOGGER.error("", e);
		}
		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return Плосък справочник на структури!
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> createFlatAdmStr(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		try {
			// Every structure becomes a level-1 item under parent 0. The query has no ORDER BY, so
			// items follow the database's row order.
			Query q = JPA.getUtil().getEntityManager().createNativeQuery("SELECT id, str_name, date_from, date_to, id_parent, id_subject " +
					"\tFROM jobs_administration_structures ");
			ArrayList<Object[]> structures = (ArrayList<Object[]>) q.getResultList();
			SystemClassif item;
			long codePrev = 0;
			for (Object[] str : structures) {
				// The id column must arrive as BigDecimal, the name as String and the dates as
				// Date; any other driver type fails the cast and ends in DbErrorException.
				BigDecimal idD = (BigDecimal) str[0];

				item = new SystemClassif();
				item.setCode(idD.longValue());
				item.setCodeClassif(codeClassif);
				item.setCodeParent(0L);
				item.setCodePrev(codePrev);
				// Structure dates are used as given, so a null date_to leaves the item open.
				item.setDateDo((Date) str[3]);
				item.setDateOt((Date) str[2]);
				item.setId(item.getCode());
				item.setLevelNumber(1);
				item.setTekst((String) str[1]);

				classif.add(item);
				codePrev = item.getCode();
			}

		} catch (Exception e) {
			throw new DbErrorException("Грешка при изграждане на динамична системна класификация !");
		}
		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return изграждане на СК СПИСЪК НА ДЛЪЖНОСТИТЕ - жизнен цикъл Ниво - организация, длъжност
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> createJobsClassif(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		List<Object[]> levels;
		SystemClassif item;

		TreeSet<Date> dates = new TreeSet<>();

		try {
			// Each distinct pair of parent_id and level_name becomes a top-level node whose id and
			// code are that parent_id.
			Query q = JPA.getUtil().getEntityManager().createNativeQuery("select distinct parent_id, level_name from jobs_jobs order by level_name");
			levels = (ArrayList<Object[]>) q.getResultList();

			// Jobs arrive in job_name order, and their own date_from and date_to supply the period
			// boundaries.
			q = JPA.getUtil().getEntityManager().createNativeQuery("select id, job_name , parent_id, date_from, date_to from jobs_jobs order by job_name");
			ArrayList<Object[]> jobs = (ArrayList<Object[]>) q.getResultList();

			for (Object[] row : jobs) {
				if (row[3] != null) {
					dates.add(SearchUtils.asDate(row[3]));
				}
				if (row[4] != null) {
					dates.add(SearchUtils.asDate(row[4]));
				}
			}

			// Оформяне на диапазони от датите

			Date datBeg;
			Date datEnd;
			ArrayList<Long[]> periods;
			Long[] period;
			periods = new ArrayList<>();
			// Same period split as in createAdmRegisterNivaPJobs: no date or one date gives one open
			// period, several give adjacent closed periods plus an open one after the last.
			if (dates.size() <= 1) {
				// Само 1 дата
				period = new Long[2];
				period[0] = (dates.isEmpty() ? SearchUtils.systemMinDate() : dates.iterator().next()).getTime();
				period[1] = null;

				periods.add(period);
			} else {
				datBeg = null;
				datEnd = null;
				for (Date dat : dates) {
					if (datBeg == null) {
						datBeg = dat;
					} else {
						if (datEnd == null) {
							datEnd = dat;
						} else {
							datBeg = datEnd;
							datEnd = dat;
						}
					}
					if (datBeg != null && datEnd != null) {
						period = new Long[2];
						period[0] = datBeg.getTime();
						period[1] = datEnd.getTime();

						periods.add(period);
					}
				}
				period = new Long[2];
				period[0] = datEnd.getTime();
				period[1] = null;

				periods.add(period);
			}

			// Генериране
			for (Long[] p : periods) {
				// A null end from the split becomes a null dateDo, and isOverLaped treats a null
				// end as open.
				datBeg = new Date(p[0]);
				if (p[1] != null) {
					datEnd = new Date(p[1]);
				} else {
					datEnd = null;
				}

				long codePrev = 0;
				// Level nodes are repeated in every period, chained in level_name order with
				// codePrev restarting at 0 each period.
				for (Object[] level : levels) {
					item = new SystemClassif();
					item.setId(SearchUtils.asLong(level[0]));
					item.setCode(SearchUtils.asLong(level[0]));
					item.setCodeClassif(codeClassif);
					item.setCodeParent(0L);
					item.setCodePrev(codePrev);
					item.setDateOt(datBeg);
					item.setDateDo(datEnd);
					item.setId(item.getCode());
					item.setLevelNumber(1);
					item.setTekst((String) level[1]);

					classif.add(item);
					codePrev = item.getCode();
				}

				// Тъй като са от начало към край за да се използва codePrev трябва да имаме codePrev по ниво
				Map<Long, Long> prevs = new HashMap<>();
				Long code;
				Long parId;
				Long prev;
				Date djb;
				Date dje;
				for (Object[] job : jobs) {
					code = SearchUtils.asLong(job[0]);
					djb = SearchUtils.asDate(job[3]);
					dje = SearchUtils.asDate(job[4]);

					if (code.equals(11857L) || code.equals(11060L)) {
						System.out.println("");
					}

					// Ако периодът се застъпва, длъжността влиза в класификацията
					if (isOverLaped(djb, dje, datBeg, datEnd)) {
						// Избирам родителят
						parId = SearchUtils.asLong(job[2]);

						// Намирам последния prev в рамките на нивото
						prev = prevs.get(parId);
						// The first job under a parent in this period gets codePrev 0.
						if (prev == null) {
							prev = 0l;
						}

						// Слагам я в списъка
						item = new SystemClassif();
						item.setId(code);
						item.setCode(code);
						item.setCodeClassif(codeClassif);
						item.setCodeParent(parId);
						item.setCodePrev(prev);
						item.setDateOt(datBeg);
						item.setDateDo(datEnd);
						item.setId(item.getCode());
						item.setLevelNumber(2);
						// Carriage returns and line feeds are removed, so a name stored as
						// "A\r\nB" becomes "AB".
						item.setTekst(((String) job[1]).replaceAll("\r", "").replaceAll("\n", ""));

						classif.add(item);
						// Records this job as the latest sibling under its parent, for the next
						// job in the same period.
						prevs.put(parId, item.getCode());
					}
				}
			}

		} catch (Exception e) {
			throw new DbErrorException("Грешка при изграждане на динамична системна класификация !", e);
		}
		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return изграждане на класификация на субектите за електронни услуги
	 * @throws DbErrorException
	 */
	@SuppressWarnings("unchecked")
	public List<SystemClassif> createSubjectsDAEU(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		try {

			TreeSet<Date> dates = new TreeSet<>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			List<SystemClassif> adm;
			List<Object[]> subjects;
			ArrayList<Long[]> periods;
			Long[] period;
			Date datBeg;
			Date datEnd;
			Query q;

			String sql = "select id, ime from ekatte_oblasti order by ime";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);
			List<Object[]> oblasti = q.getResultList();

			// Only six columns are read here, so unlike the other subject builders, no child gets
			// date_reg or date_last_mod.
			sql = "select id, subject_name, adm_level, date_from, date_to, region from dev_egov_response_subject order by subject_name";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);

			subjects = q.getResultList();
			for (Object[] row : subjects) {
				if (row[3] != null) {
					dates.add(SearchUtils.asDate(row[3]));
				}
				if (row[4] != null) {
					dates.add(SearchUtils.asDate(row[4]));
				}
			}

			periods = new ArrayList<>();
			if (dates.size() <= 1) {
				period = new Long[2];
				period[0] = (dates.isEmpty() ? SearchUtils.systemMinDate() : dates.iterator().next()).getTime();
				period[1] = null;

				periods.add(period);
			} else {
				datBeg = null;
				datEnd = null;
				for (Date dat : dates) {
					if (datBeg == null) {
						datBeg = dat;
					} else {
						if (datEnd == null) {
							datEnd = dat;
						} else {
							datBeg = datEnd;
							datEnd = dat;
						}
					}
					if (datBeg != null && datEnd != null) {
						period = new Long[2];
						period[0] = datBeg.getTime();
						period[1] = datEnd.getTime();

						periods.add(period);
					}
				}
				period = new Long[2];
				period[0] = datEnd.getTime();
				period[1] = null;

				periods.add(period);
			}

			classif = new ArrayList<>();

			for (Long[] tek : periods) {
				datBeg = new Date(tek[0].longValue());
				// The tree comes from classification 10146 per period, laid out as in
				// createAdmRegisterNivaPJobs, with codes, parents, previous codes and ids
				// negated.
				adm = sd.getSysClassification(10146L, datBeg, lang, userId);
				for (SystemClassif item : adm) {
					item.setCodeClassif(codeClassif);
					item.setCode(-item.getCode());
					item.setCodeParent(-item.getCodeParent());
					item.setCodePrev(-item.getCodePrev());
					item.setDateOt(datBeg);
					item.setId(-item.getId());
					if (tek[1] == null) {
						item.setDateDo(null);
					} else {
						item.setDateDo(new Date(tek[1].longValue()));
					}
					classif.add(item);

					if (item.getCode() == -9) {
						long codePrevObl = 0;
						for (Object[] ob : oblasti) {
							SystemClassif obItem = new SystemClassif();
							obItem.setCodeClassif(codeClassif);
							obItem.setCode(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setCodeParent(item.getCode());
							obItem.setCodePrev(codePrevObl);
							obItem.setDateOt(datBeg);
							obItem.setLevelNumber(2);
							obItem.setId(SearchUtils.asLong(ob[0]) * -10000);
							obItem.setTekst("Област " + SearchUtils.asString(ob[1]));
							if (tek[1] == null) {
								obItem.setDateDo(null);
							} else {
								obItem.setDateDo(new Date(tek[1].longValue()));
							}
							classif.add(obItem);

							codePrevObl = obItem.getCode();
							long codePrevAdm = 0;
							for (Object[] row : subjects) {
								if (row[5] != null && SearchUtils.asLong(row[5]).longValue() == SearchUtils.asLong(ob[0]).longValue()) {
									if (SearchUtils.asLong(row[2]).longValue() == 9 && isSubjectInPeriod(row, tek)) {

										SystemClassif childItem = new SystemClassif();
										childItem.setCodeClassif(codeClassif);
										childItem.setCode(SearchUtils.asLong(row[0]));
										childItem.setCodeParent(obItem.getCode());
										childItem.setCodePrev(codePrevAdm);
										childItem.setDateOt(datBeg);
										childItem.setLevelNumber(3);
										childItem.setId(SearchUtils.asLong(row[0]));
										childItem.setTekst(SearchUtils.asString(row[1]));
										if (tek[1] == null) {
											childItem.setDateDo(null);
										} else {
											childItem.setDateDo(new Date(tek[1].longValue()));
										}
										classif.add(childItem);

										codePrevAdm = childItem.getCode();
									}
								}
							}

						}

					} else {
						long codePrev = 0;
						for (Object[] row : subjects) {
							if (SearchUtils.asLong(row[2]).longValue() == -item.getCode() && isSubjectInPeriod(row, tek)) {

								SystemClassif childItem = new SystemClassif();
								childItem.setCodeClassif(codeClassif);
								childItem.setCode(SearchUtils.asLong(row[0]));
								childItem.setCodeParent(item.getCode());
								childItem.setCodePrev(codePrev);
								childItem.setDateOt(datBeg);
								childItem.setLevelNumber(2);
								childItem.setId(SearchUtils.asLong(row[0]));
								childItem.setTekst(SearchUtils.asString(row[1]));
								if (tek[1] == null) {
									childItem.setDateDo(null);
								} else {
									childItem.setDateDo(new Date(tek[1].longValue()));
								}
								classif.add(childItem);

								codePrev = childItem.getCode();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// As in the other subject builders, the cause is dropped and only this message reaches
			// the caller.
			throw new DbErrorException("Грешка при изграждане на динамична системна класификация !");
		}
		return classif;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return На 3 нива обл.,общ.,насел. Места от таблица EKATTE_OBLASTI, EKATTE_OBSTINI, EKATTE_ATT
	 * @throws DbErrorException
	 */
	public List<SystemClassif> createEKATTE(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		List<SystemClassif> classif = new ArrayList<>();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			// Every item is valid from 01.01.1900 with no end date.
			Date dat = sdf.parse("01.01.1900");
			// Ids are a running counter across all three levels, 1, 2, 3 and so on, while codes
			// are the table ids or the EKATTE numbers.
			int idCounter = 1;
			long codePrev = 0;
			SystemClassif item;
			Query q;
			List<Object[]> rez;
			SystemClassif parent;
			String obst;
			// Maps a codeExt to the code of the last child added under it, or 0 before the first.
			// It chains codePrev within each parent across the municipality and settlement passes.
			Map<String, Long> oblMap = new HashMap<>();

			q = JPA.getUtil().getEntityManager().createNativeQuery("select OBLAST, ime, id from EKATTE_OBLASTI order by ime");
			rez = q.getResultList();
			for (Object[] row : rez) {
				item = new SystemClassif();
				item.setId((long) idCounter++);
				item.setCode(SearchUtils.asLong(row[2]));
				item.setCodeClassif(codeClassif);
				item.setCodeExt(SearchUtils.asString(row[0]));
				item.setCodeParent(0L);
				item.setCodePrev(codePrev);
				item.setDateOt(dat);
				item.setLevelNumber(1);
				item.setTekst(SearchUtils.asString(row[1]));

				classif.add(item);
				codePrev = item.getCode();
				// Seeds this region's child chain at 0.
				oblMap.put(item.getCodeExt(), 0L);
			}

			q = JPA.getUtil().getEntityManager().createNativeQuery("select OBSTINA, IME, id from EKATTE_OBSTINI order by ime");
			rez = q.getResultList();
			for (Object[] row : rez) {
				item = new SystemClassif();
				item.setId((long) idCounter++);
				item.setCode(SearchUtils.asLong(row[2]));
				item.setCodeClassif(codeClassif);
				item.setCodeExt(SearchUtils.asString(row[0]));

				parent = null;

				// The parent is the first list entry whose codeExt is a prefix of the
				// municipality's code. Regions are added first, so a matching region is found
				// before any municipality; region "AB" would match municipality "AB12".
				for (SystemClassif tek : classif) {
					if (item.getCodeExt().startsWith(tek.getCodeExt())) {
						parent = tek;
						break;
					}
				}
				item.setCodeParent(parent.getCode());
				// Reads the previous sibling under this region, then stores this municipality as
				// the new last one.
				codePrev = oblMap.get(parent.getCodeExt());

				item.setCodePrev(codePrev);
				codePrev = item.getCode();

				oblMap.put(parent.getCodeExt(), codePrev);

				item.setDateOt(dat);
				item.setLevelNumber(2);
				item.setTekst(SearchUtils.asString(row[1]));

				classif.add(item);

				// Seeds this municipality's own child chain for the settlements.
				oblMap.put(item.getCodeExt(), 0L);

			}

			q = JPA.getUtil().getEntityManager().createNativeQuery("select ekatte, OBSTINA, IME, tvm from EKATTE_ATT order by ime");
			rez = q.getResultList();
			for (Object[] row : rez) {
				item = new SystemClassif();
				item.setId((long) idCounter++);
				item.setCode(SearchUtils.asLong(row[0]));
				item.setCodeClassif(codeClassif);
				// A settlement's codeExt is its EKATTE number rendered as a string.
				item.setCodeExt(SearchUtils.asLong(row[0]) + "");
				obst = SearchUtils.asString(row[1]);
				parent = null;
				// A settlement's parent is the first entry whose codeExt equals its OBSTINA value
				// exactly.
				for (SystemClassif tek : classif) {
					if (obst.equals(tek.getCodeExt())) {
						parent = tek;
						break;
					}
				}
				item.setCodeParent(parent.getCode());
				codePrev = oblMap.get(parent.getCodeExt());

				item.setCodePrev(codePrev);
				codePrev = item.getCode();

				oblMap.put(parent.getCodeExt(), codePrev);

				item.setDateOt(dat);
				item.setLevelNumber(3);
				// Text is the tvm value directly followed by the name, with no separator added.
				item.setTekst(SearchUtils.asString(row[3]) + SearchUtils.asString(row[2]));

				classif.add(item);

				oblMap.put(item.getCodeExt(), 0L);

			}
		} catch (Exception e) {
			throw new DbErrorException("Грешка при изграждане на динамична системна класификация !", e);
		}

		return classif;
	}
	
	/**
	 * Whether a subject row's own dates (3 date_from, a null one counting as 01.01.1900; 4 date_to,
	 * a null one open) overlap the period.
	 */
	private boolean isSubjectInPeriod(Object[] row, Long[] period) {
		Date from = row[3] == null ? SearchUtils.systemMinDate() : SearchUtils.asDate(row[3]);
		return isOverLaped(from, SearchUtils.asDate(row[4]), new Date(period[0]), period[1] == null ? null : new Date(period[1]));
	}

	/**
	 * @param start1 - начало на първия диапазон
	 * @param end1 - край на първия диапазон или null
	 * @param start2 - начало на втория диапазон
	 * @param end2 - край на втория диапазон или null
	 * @return  дали се застъпват. Ако краят на единия диапазон съвпада с началото на другия, те не се застъпват
	 */
	private boolean isOverLaped(Date start1, Date end1, Date start2, Date end2) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		// Ranges that only touch, where one ends exactly when the other starts, count as not
		// overlapping; [01.01, 01.03] and [01.03, open] give false. start1 and start2 must not be
		// null, since their times are read.
		if(end1 != null) {
			if(end1.getTime()== start2.getTime()) {
				return false;
			}
		}
		if(end2 != null) {
			if(end2.getTime()== start1.getTime()) {
				return false;
			}
		}
		
		try {
			Date datFuture = sdf.parse("01.01.2100");
			// A missing end stands for 01.01.2100, so an open range reaches up to that date.
			if (end1 == null) {
				end1 = (Date) datFuture.clone();
			}
			if (end2 == null) {
				end2 = (Date) datFuture.clone();
			}
			// Four inclusive checks test whether the start or end of either range falls inside the
			// other. For [01.01, 01.03] and [01.02, 01.04] the first check already returns true.
			if (start1.getTime() <= start2.getTime() && end1.getTime() >= start2.getTime()) {
				return true;
			}
			if (start1.getTime() <= end2.getTime() && end1.getTime() >= end2.getTime()) {
				return true;
			}
			
			if (start2.getTime() <= start1.getTime() && end2.getTime() >= start1.getTime()) {
				return true;
			}
			
			if (start2.getTime() <= end1.getTime() && end2.getTime() >= end1.getTime()) {
				return true;
			}
			
			
		} catch (ParseException e) {
			// A parse failure is only printed, and the method then returns false.
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * @param codeClassif
	 *            - код на системна класификация
	 * @param lang
	 *            - език за декодиране
	 * @param userId
	 *            - потребител за декодиране
	 * @return Изграждане на класификация за ПДОИ разширено с адм единици + закрити
	 * @throws DbErrorException
	 */
	public List<SystemClassif> createAdmRegisterNivaFullPDoi(Long codeClassif, Long lang, Long userId) throws DbErrorException {
		// Начална дата 01.01.1900 с час 00:00
		GregorianCalendar gc = new GregorianCalendar();
		// The calendar starts from the current time, so hours, minutes, seconds and milliseconds
		// are cleared as well, giving midnight on 01.01.1900 in the default time zone.
		gc.set(GregorianCalendar.YEAR, 1900);
		gc.set(GregorianCalendar.MONTH, 0);
		gc.set(GregorianCalendar.DAY_OF_YEAR, 1);

		gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gc.set(GregorianCalendar.MINUTE, 0);
		gc.set(GregorianCalendar.SECOND, 0);
		gc.set(GregorianCalendar.MILLISECOND, 0);

		Date datBeg = gc.getTime();

		// Закритите трябва да са най-накрая

		List<SystemClassif> classif = sd.getSysClassification(10025L, new Date(), lang, userId);
		// Classification 10025 as valid now forms the open part. Its items keep their codes and
		// get the common start date and this codeClassif.
		for (SystemClassif item : classif) {
			item.setDateOt(datBeg);
			item.setCodeClassif(codeClassif);
		}

		// Finds the end of the 10024 sibling chain: an open item that is not first in its chain
		// and that no item names as its codePrev.
		Query q = JPA.getUtil().getEntityManager().createNativeQuery("select code from system_classif where code_classif = 10024 and date_do is null and  code_prev <> 0 and code not in (select code_prev from system_classif where code_classif = 10024)");
		List<Object> lastAll = q.getResultList();

		// Anything other than exactly one such item is treated as a broken chain and fails the
		// whole build.
		if (lastAll.size() != 1) {
			throw new DbErrorException("Грешка в системна класифиакция 10024. Объркан code_prev");
		} else {
			Long last = SearchUtils.asLong(lastAll.get(0));

			SystemClassif stari = new SystemClassif();
			// The closed-group node uses a fixed code, and its codePrev is the negated chain end,
			// so a last code of 15 gives -15.
			stari.setId(-654321L);
			stari.setCode(-654321L);
			stari.setCodeClassif(codeClassif);
			stari.setCodeExt(null);
			stari.setCodeParent(0L);
			stari.setCodePrev(-last);
			stari.setDateOt(datBeg);
			stari.setLevelNumber(1);
			stari.setTekst("ЗАКРИТИ");
			classif.add(stari);

			// Only subjects closed before today become level-2 children of the group, in name
			// order; this is exactly the complement of the set createAdmRegisterNivaPDoi loads.
			String sql = "select id, subject_name from pdoi_response_subject where (date_to is not null and date_to < current_date ) " +
					" order by subject_name";
			q = JPA.getUtil().getEntityManager().createNativeQuery(sql);
			ArrayList<Object[]> zakriti = (ArrayList<Object[]>) q.getResultList();

			Long codePrev = 0L;
			for (Object[] row : zakriti) {
				SystemClassif childItem = new SystemClassif();
				childItem.setCodeClassif(codeClassif);
				childItem.setCode(SearchUtils.asLong(row[0]));
				childItem.setCodeParent(stari.getCode());
				childItem.setCodePrev(codePrev);
				childItem.setDateOt(datBeg);
				childItem.setLevelNumber(2);
				childItem.setId(SearchUtils.asLong(row[0]));
				childItem.setTekst(SearchUtils.asString(row[1]));
				childItem.setDateDo(null);
				// Closed subjects carry the 1900 start as their registration and last-modified
				// dates, with no end date.
				childItem.setDateReg(datBeg);
				childItem.setDateLastMod(datBeg);

				classif.add(childItem);

				codePrev = childItem.getCode();
			}
		}

		return classif;
	}

}
