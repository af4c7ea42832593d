/*
 * Manages classification descriptors and their items in the database. It looks descriptors up by
 * translated name, loads a descriptor with its items, copies items from one classification to
 * another, deletes a descriptor after checking what refers to it, and moves classifications in and
 * out as XML. Export loads a descriptor plus every classification whose logical source is that
 * descriptor, wraps them in a container and marshals it. Import unmarshals a container and, for
 * each descriptor in it, replaces the stored items and their texts. Item work goes through
 * SystemClassifDAO instances. Most are created with this DAO's unit name and user; import creates
 * them with the user only.
 */
package com.jaldeza.system.db.dao;

import com.jaldeza.system.BaseSystemData;
import com.jaldeza.system.SysConstants;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.MultilangDAO;
import com.jaldeza.system.db.dto.SystemClassif;
import com.jaldeza.system.db.dto.SystemClassifContainer;
import com.jaldeza.system.db.dto.SystemClassifOpis;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.exceptions.ObjectInUseException;
import com.jaldeza.system.utils.Multilang;
import com.jaldeza.system.utils.SearchUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Query;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SystemClassifOpisDAO extends MultilangDAO<SystemClassifOpis> {

    public SystemClassifOpisDAO(Long userId) {
        super(userId);
    }

    /**
     * Plain descriptors (neither dynamic nor logical) are refused while anything points at them;
     * dynamic or logical ones skip the check. Items are deleted one by one through
     * SystemClassifDAO, and the descriptor row goes last.
     */
    @Override
    public void delete(SystemClassifOpis classif) throws DbErrorException, ObjectInUseException {
        if(!classif.isDynamic() && ! classif.isLogical()) {
            // Rows of kind 0 are descriptors that use this one as their logical source. Rows of
            // kind 1 are logic lists that use it on either side. Ordering by kind puts all kind-0
            // rows first, which the loop below relies on.
            String queryString =  "select X.* from (select o.ID as CODE, 0 as T from SYSTEM_CLASSIF_OPIS o where o.LOGICAL_SOURCE_ID = :CODE_CLASSIF " +
                              "union select distinct o.ID as CODE, 1 as T from SYSLOGIC_LIST_OPIS o where o.CODE_CLASSIF_VOD = :CODE_CLASSIF or o.CODE_CLASSIF_POD = :CODE_CLASSIF ) X order by X.T";

            Query query = createNativeQuery(queryString);
            query.setParameter("CODE_CLASSIF", classif.getId());

            List<Object[]> result = query.getResultList();
            StringBuilder references = new StringBuilder();
            boolean listMode = false;
            for (Object[] row : result) {
                // The "!" is written once, at the first kind-1 row, and only if kind-0 ids came
                // before it. Example: rows (5,0),(7,0),(12,1) give "5,7,!12,", while only (12,1)
                // gives "12,".
                if(SearchUtils.asInteger(row[1]) > 0 && ! listMode) {
                    listMode = true;
                    if(references.length() > 0) references.append("!");
                }
                references.append(SearchUtils.asLong(row[0]));
                references.append(",");
            }
            // Any reference at all blocks deletion, and the collected id list becomes the
            // exception message.
            if(references.length() > 0) {
                throw new ObjectInUseException(references.toString());
            }
        }
        SystemClassifDAO classifDAO = new SystemClassifDAO(getUnitName(), getUserId());
        List<SystemClassif> items = classifDAO.findByCodeClassif(classif.getId());
        for (SystemClassif item : items) {
            classifDAO.delete(item);
        }

        super.delete(classif);
    }

    /**
     * Each filter is added only when its argument is set. A name matches on the uppercased text;
     * onlyClassic keeps only non-dynamic, non-logical descriptors; aisId restricts by the AIS_ID
     * column. Results are sorted by the text in the given language, and any failure is wrapped in
     * DbErrorException.
     */
    @SuppressWarnings("unchecked")
    public List<SystemClassifOpis> filterByName(String name, boolean onlyClassic, long lang, Long aisId) throws DbErrorException {
        try {
            StringBuilder queryString = new StringBuilder("select o.ID, m.TEKST, o.ABC_SORT, o.USER_EDITABLE ,o.DNAMIC ,o.LOGICAL,o.ais_id " +
                    " from SYSTEM_CLASSIF_OPIS o " +
                    "inner join SYSCLASSIF_MULTILANG m on m.TEKST_KEY = o.TEKST_KEY " +
                    "where m.LANG =:LANG");
            boolean filled = !SearchUtils.isEmpty(name);
            if (filled) {
                queryString.append(" and UPPER (m.TEKST) like :TEKST");
            }
            if (onlyClassic) {
                queryString.append(" and o.DNAMIC =:DNAMIC and o.LOGICAL =:LOGICAL");
            }
            if (aisId != null) {
                queryString.append(" and o.AIS_ID=:AISID");
            }

            queryString.append(" ORDER BY m.TEKST");
            Query query = createNativeQuery(queryString.toString(), "filterByName");
            query.setParameter("LANG", lang);
            // Parameters are bound under the same conditions that added their placeholders, since
            // JPA throws when a bound name is absent from the SQL.
            if (filled) {
                // The pattern from SearchUtils.incomplete is uppercased to compare against
                // UPPER(m.TEKST), so the match ignores case.
                query.setParameter("TEKST", SearchUtils.incomplete(name).toUpperCase());
            }
            if (onlyClassic) {
                query.setParameter("DNAMIC", Boolean.FALSE);
                query.setParameter("LOGICAL", Boolean.FALSE);
            }
            if (aisId != null) {
                query.setParameter("AISID", aisId);
            }
            return query.getResultList();
        } catch (Exception e) {
            throw new DbErrorException(
                    "Възникна грешка при търсене на системна класификация.", e);
        }
    }

    /**
     * Lists descriptors that are not logical and are either not dynamic, or dynamic but not
     * external. It selects the same seven columns, in the same order and under the same name
     * "filterByName", as filterByName.
     */
    @SuppressWarnings("unchecked")
    public List<SystemClassifOpis> filterClassifForLogicOpis(long lang) throws DbErrorException {
        String rdbms = JPA.getUtil().getDbVendorName();
        String bTrue = "1";
        String bFalse = "0";
        // The dynamic flag is written into the SQL as a literal, so its form depends on the
        // database: true/false on PostgreSQL, 1/0 elsewhere.
        if("POSTGRESQL".equals(rdbms.toUpperCase())) {
            bTrue = "true";
            bFalse = "false";
        }
        try {
            StringBuilder queryString = new StringBuilder("select o.ID, m.TEKST, o.ABC_SORT, o.USER_EDITABLE, o.DNAMIC, o.LOGICAL, o.AIS_ID" +
                    " from SYSTEM_CLASSIF_OPIS o " +
                    "inner join SYSCLASSIF_MULTILANG m on m.TEKST_KEY = o.TEKST_KEY " +
                    "where m.LANG =:LANG");
            queryString.append(" and (o.DNAMIC="+bFalse+" or (o.DNAMIC="+bTrue+" and o.EXTRNAL=:EXTRNAL)) and o.LOGICAL =:LOGICAL");
            queryString.append(" ORDER BY m.TEKST");
            Query query = createNativeQuery(queryString.toString(), "filterByName");
            query.setParameter("LANG", lang);
            query.setParameter("EXTRNAL", Boolean.FALSE);
            query.setParameter("LOGICAL", Boolean.FALSE);
            return query.getResultList();
        } catch (Exception e) {
            throw new DbErrorException(
                    "Възникна грешка при търсене на системна класификация.", e);
        }
    }

    /**
     * Returns null when no descriptor has this id; otherwise returns the descriptor with all its
     * items attached, each filled with its translations.
     */
    public SystemClassifOpis load(long codeClassif) throws DbErrorException {
        SystemClassifOpis opis = findById(codeClassif);
        if (opis == null) {
            return null;
        }
        SystemClassifDAO classifDAO = new SystemClassifDAO(getUnitName(), getUserId());
        List<SystemClassif> items = classifDAO.findByCodeClassif(codeClassif);
        for (SystemClassif item : items) {
            classifDAO.setTranslations(item);
        }

        opis.setItems(items);

        return opis;
    }

    /**
     * Always inserts a new descriptor: the id is cleared before save, and the id that save assigns
     * becomes the target of the copied items. With full false, only source items whose dateDo is
     * null are copied; with full true, every item is copied.
     */
    public void saveFromSourceClassif(SystemClassifOpis classif, long source, boolean full) throws DbErrorException {
        classif.setId(null);
        save(classif);
        try {
            StringBuilder queryString = new StringBuilder("select x.id from SystemClassif x where x.codeClassif = ?1");
            if(!full) queryString.append(" and x.dateDo is null");
            Query query = createQuery(queryString.toString());
            query.setParameter(1, source);

            SystemClassifDAO itemDao = new SystemClassifDAO(getUnitName(), getUserId());

            List<Long> ids = query.getResultList();
            for (Long id : ids) {
                itemDao.saveFromSource(itemDao.findById(id), classif.getId());
            }
        } catch(DbErrorException e) {
            throw e;
        } catch (Exception e) {
            throw new DbErrorException(
                    "Възникна грешка при създаване на класификация чрез копиране на съдържание от класификация.", e);
        }
    }

    /**
     * Names the table holding this entity's translated texts, the same table the queries here join
     * for names.
     */
    @Override
    protected String getMultilangTableName() {
        return "SYSCLASSIF_MULTILANG";
    }

    /**
     * Сериализира контейнера с класификации в XML (UTF-8).
     */

    public String marshallOpisClassif(SystemClassifContainer container) throws JAXBException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // A new JAXBContext is built on every call.
        JAXBContext jc = JAXBContext.newInstance(SystemClassifContainer.class);
        Marshaller m = jc.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        m.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

        m.marshal(container, os);
        // The bytes are decoded as UTF-8, matching the encoding set on the marshaller.
        return new String(os.toByteArray(), StandardCharsets.UTF_8);
    }

    public SystemClassifContainer unmarshallOpisClassif(String message) throws JAXBException {
        JAXBContext jc = JAXBContext.newInstance(SystemClassifContainer.class);
        Unmarshaller u =  jc.createUnmarshaller();
        // XML-ът се чете без DTD и външни entity-та
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try {
            XMLStreamReader xsr = xif.createXMLStreamReader(new StringReader(message));
            return (SystemClassifContainer) u.unmarshal(xsr);
        } catch (XMLStreamException e) {
            // Stream reader errors are rethrown as JAXBException, so callers handle a single
            // exception type.
            throw new JAXBException(e);
        }
    }

    /**
     * Returns null when the descriptor is missing. Otherwise it returns XML holding that
     * descriptor first, followed by each classification from sd in the default language whose
     * logical source is codeClassif. Every one of them is reloaded from the database with its
     * items.
     */
    public String exportSystemClassif(long codeClassif, BaseSystemData sd, Long userId) throws DbErrorException, JAXBException {
        SystemClassifOpis mainClassif = load(codeClassif);
        if(mainClassif == null)
            return null;
        ArrayList<SystemClassifOpis> list = new ArrayList<SystemClassifOpis>();
        list.add(mainClassif);

        for(SystemClassifOpis tek : sd.getAllClassifications(SysConstants.CODE_DEFAULT_LANG)){
            // The null check must come first, because the Long is unboxed for the comparison with
            // codeClassif.
            if(tek.getLogicalSourceId() != null && tek.getLogicalSourceId() == codeClassif){
                 SystemClassifOpis tekDep = load(tek.getId());
                 list.add(tekDep);
            }
        }
        SystemClassifContainer container = new SystemClassifContainer();
        container.setDateExport(new Date());
        container.setUserId(userId);
        container.setClassifications(list);
        // The count is the list size; for example, one main descriptor plus two dependents gives
        // 3.
        container.setNumberOfClassifications(new Long(container.getClassifications().size()));

        return marshallOpisClassif(container);
    }

    /**
     * Each non-null descriptor in the container replaces the stored items of the classification
     * with the same id. Translations of the existing items are deleted first, then the items
     * themselves, and then the container's items are saved.
     */
    public void importSystemClassif(SystemClassifContainer container, BaseSystemData sd, Long userId) throws JAXBException, DbErrorException {
        if( container == null)
            return;
        for(SystemClassifOpis opis : container.getClassifications()){
            if(opis == null)
                continue;
            // Translations must go first, because the subquery finds their keys through the
            // SYSTEM_CLASSIF rows that the next statement deletes.
            Query q = JPA.getUtil().getEntityManager().createNativeQuery("delete from  SYSCLASSIF_MULTILANG where TEKST_KEY in (select TEKST_KEY from SYSTEM_CLASSIF where CODE_CLASSIF = :CC)");
            q.setParameter("CC", opis.getId());
            q.executeUpdate();

            q = JPA.getUtil().getEntityManager().createNativeQuery("delete from  SYSTEM_CLASSIF where CODE_CLASSIF = :CC");
            q.setParameter("CC", opis.getId());
            q.executeUpdate();

            SystemClassifDAO sdao = new SystemClassifDAO(userId);
            for(SystemClassif item :  opis.getItems()){
                // The id is cleared and the text keys are zeroed on the item and on each
                // translation, so the keys carried in the XML are not reused when saving.
                item.setId(null);
                item.setTekstKey(0L);
                for(Multilang trans : item.getTranslations()){
                    trans.setTekstKey(0L);
                }
                sdao.doSimpleSave(item);
            }
        }
    }

    /**
     * A null message does nothing; otherwise the XML is parsed and handed to the container
     * overload.
     */
    public void importSystemClassif(String message, BaseSystemData sd, Long userId) throws JAXBException, DbErrorException {
        if( message == null)
            return;
        SystemClassifContainer container = unmarshallOpisClassif(message);
        importSystemClassif(container, sd, userId);
    }

    public void doSimpleSave(SystemClassifOpis item) throws DbErrorException {
        // save gives a new descriptor a fresh text key and writes its translations (MultilangDAO.persist).
        save(item);
    }


}
