/*
 * Wraps a NeoFaxDao so that the drug, formula and class summary lists are loaded from the source
 * once and then served from static fields shared by every instance. Detail lookups, metadata calls
 * and customer-type calls pass straight through. setSourceDao must run before anything else, since
 * it also takes on the metadata and customer-type roles when the source implements them.
 * Persisting a new last-update value empties the cached lists, so the next fetch reloads them.
 */
package com.torleno.neofax.db;

import android.content.Context;

import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerTypeDao;

import java.util.List;

public class CachedNeoFaxDaoImpl implements NeoFaxDao, ContentMetadataDao, CustomerTypeDao {
    NeoFaxDao sourceDao;
    ContentMetadataDao sourceMetaDao;
    CustomerTypeDao customerTypeDao;
    /**
     * Static, so every instance shares these lists; null means not yet loaded or cleared.
     */
    static List<DrugSummaryInfo> cachedDrugSummary;
    static List<DrugSummaryInfo> cachedFormulaSummary;
    static List<DrugClassSummaryInfo> cachedDrugClassSummary;

    public CachedNeoFaxDaoImpl() {
    }

    @Override
    public void setContext(Context ctx) {
        // Works only once setSourceDao has supplied a source that also implements
        // ContentMetadataDao.
        sourceMetaDao.setContext(ctx);
    }

    public void setSourceDao(NeoFaxDao dao) {
        sourceDao = dao;
        // A source that lacks either interface leaves that field unchanged, which is null on a new
        // instance.
        if (sourceDao instanceof ContentMetadataDao) {
            sourceMetaDao = (ContentMetadataDao) sourceDao;
        }
        if (sourceDao instanceof CustomerTypeDao) {
            customerTypeDao = (CustomerTypeDao) sourceDao;
        }
    }

    @Override
    public String getDbPathname() {
        return sourceDao.getDbPathname();
    }

    @Override
    public List<DrugSummaryInfo> fetchDrugSummary() {
        // The class object is also the lock held by the static synchronized clearCachedData, so a
        // load and a clear never interleave.
        synchronized (CachedNeoFaxDaoImpl.class) {
            if (cachedDrugSummary == null) {
                // If the source returns null, the cache stays empty and the next call queries the
                // source again.
                cachedDrugSummary = sourceDao.fetchDrugSummary();
            }
            // Read under the lock, which clearCachedData also takes.
            return cachedDrugSummary;
        }
    }
    @Override
    public List<DrugSummaryInfo> fetchFormulaSummary() {
        synchronized (CachedNeoFaxDaoImpl.class) {
            if (cachedFormulaSummary == null) {
                cachedFormulaSummary = sourceDao.fetchFormulaSummary();
            }
            return cachedFormulaSummary;
        }
    }

    @Override
    public List<DrugSummaryInfo> fetchDrugSummaryById(List<Long> drugIds) {
        // Not cached, because the result depends on the given ids.
        return sourceDao.fetchDrugSummaryById(drugIds);
    }

    @Override
    public List<DrugClassSummaryInfo> fetchClassSummary() {
        synchronized (CachedNeoFaxDaoImpl.class) {
            if (cachedDrugClassSummary == null) {
                cachedDrugClassSummary = sourceDao.fetchClassSummary();
            }
            return cachedDrugClassSummary;
        }
    }

    @Override
    public List<DrugDetail> fetchDrugDetail(long drugId) {
        return sourceDao.fetchDrugDetail(drugId);
    }

    @Override
    public List<FormulasDetali> fetchFormulaDetail(long formulaId) {
        return sourceDao.fetchFormulaDetail(formulaId);
    }

    /**
     * Drops all three lists under the class lock, so no fetch sees a list vanish.
     */
    public static synchronized void clearCachedData() {
        cachedDrugSummary = null;
        cachedDrugClassSummary = null;
        cachedFormulaSummary = null;
    }
    @Override
    public String fetchLastUpdate() {
        return sourceMetaDao.fetchLastUpdate();
    }

    @Override
    public void persistLastUpdate(String version) {
        sourceMetaDao.persistLastUpdate(version);
        // Clears after the write, so later summary fetches read data from the updated source.
        clearCachedData();
    }

    @Override
    public String fetchVersion() {
        return sourceMetaDao.fetchVersion();
    }

    @Override
    public String fetchExpiration() {
        return sourceMetaDao.fetchExpiration();
    }

    @Override
    public void persistExpiration(String expiration) {
        sourceMetaDao.persistExpiration(expiration);
    }

    @Override
    public List<String> fetchWhatsNewAdded() {
        return sourceMetaDao.fetchWhatsNewAdded();
    }

    @Override
    public List<String> fetchWhatsNewDeleted() {
        return sourceMetaDao.fetchWhatsNewDeleted();
    }

    @Override
    public String fetchCustomerType() {
        return customerTypeDao.fetchCustomerType();
    }

    @Override
    public void persistCustomerType(String customerType) {
        customerTypeDao.persistCustomerType(customerType);
    }
}
