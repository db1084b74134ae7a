/*
 * Reads drug, drug class and formula content from a SQLCipher database and turns it into summary
 * and detail objects, with parts rendered as HTML strings. Each query method calls open(), reads
 * rows through sqlDb cursors, wraps an SQLiteException in NeoFaxDaoException and calls close() in
 * a finally block. The summary SQL templates carry a text token that is replaced with an id
 * filter, or with nothing, before the query runs. Password, subscription and customer-type calls
 * go to delegate DAOs that share this object's context, and for the first two its cryptor.
 * App-state flags go through the inherited key-value methods.
 */
package com.torleno.neofax.db;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.db.ApplicationStateDao;
import com.torleno.commonandroid.db.BaseDaoImpl;
import com.torleno.commonandroid.db.ContentMetadataDao;
import com.torleno.commonandroid.db.CustomerAccessDao;
import com.torleno.commonandroid.db.CustomerAccessDaoImpl;
import com.torleno.commonandroid.db.CustomerPassword;
import com.torleno.commonandroid.db.CustomerTypeDao;
import com.torleno.commonandroid.db.CustomerTypeDaoImpl;
import com.torleno.commonandroid.db.DaoException;
import com.torleno.commonandroid.db.SubscriptionDao;
import com.torleno.commonandroid.db.SubscriptionDaoImpl;
import com.torleno.commonandroid.db.SubscriptionDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteException;

public class NeoFaxDaoImpl extends BaseDaoImpl implements NeoFaxDao,
		ContentMetadataDao, CustomerAccessDao, SubscriptionDao,
		ApplicationStateDao, CustomerTypeDao {

	/**
	 * Placeholder inside the summary SQL templates; callers replace it with an "and ... in (...)"
	 * filter or with an empty string before running the query.
	 */
	static final String IN_CLAUSE_TOKEN = "in-clause";
	/**
	 * With the token removed, the where clause is just the bare drug_id column, so SQLite keeps
	 * rows whose drug_id is nonzero and not null.
	 */
	static final String SQL_DRUG_SUMMARY = ""
			+ "select d.drug_id, d.name, d.has_generic\n"
			+ "  from drug_idx d\n"
			+ " where d.drug_id\n"
			+ IN_CLAUSE_TOKEN
			+ "\n"
			+ " order by lower(d.name)";
	/**
	 * A has_generic column value equal to this triggers a second lookup for the generic name.
	 */
	private static final int HAS_GENERIC = 1;
	static final String SQL_FORMULA_SUMMARY = ""
			+ "select f.formula_id, f.title\n"
			+ "  from formula_idx f\n"
			+ " where f.formula_id\n"
			+ "   "
			+ IN_CLAUSE_TOKEN
			+ "\n"
			+ " order by lower(f.title)";
	static final String SQL_DRUG_GENERIC = ""
			+ "select d.drug_id, d.name, d.has_generic\n"
			+ "  from drug_idx d\n"
			+ " where d.drug_id = ?\n"
			// has_generic = 0 only yields what we want
			+ " and d.has_generic = 0\n" + " order by lower(d.name)";

	static final String TABLE_DRUG_SUB_SECTION = "drug_sub_section";
	/**
	 * The inner select wraps a monograph in <ol> tags when its first 20 characters are exactly
	 * '<li id="citation_1">'. Null or empty monographs and the 'Generic Names' section are
	 * dropped, and rows follow the subsection sorter.
	 */
	static final String SQL_DRUG_DETAIL = ""
			+ "select dm.sub_section_id, s.title section, ss.title subsection, "
			+ "ss.section_id, dm.monograph from drug_sub_section ss, "
			+ "(SELECT drug_id,  sub_section_id, "
			+ "CASE WHEN substr(monograph, 1, 20) == '<li id=\"citation_1\">' "
			+ "THEN '<ol>' ||  monograph || '</ol>' ELSE monograph "
			+ "END monograph FROM drug_mono) "
			+ "dm,  drug_section s where dm.drug_id = ? and dm.sub_section_id = ss.sub_section_id and ss.section_id = s.section_id "
			+ "and dm.monograph is not null and dm.monograph != '' and s.title != 'Generic Names' order by ss.sorter";

	/**
	 * Yields one row per class and drug pair, so a class with three drugs appears in three
	 * consecutive rows.
	 */
	static final String SQL_CLASS_SUMMARY = ""
			+ "select c.class_id, c.title classname, d.drug_id\n"
			+ "  from drug_class_idx c, drug_class_int d\n"
			+ " where c.class_id = d.class_id\n" + " order by lower(c.title)";

	static final String SQL_FORMULA_DETAIL = ""
			+ "select fs.value, ft.per_100_cal_value, ft.per_liter_value, f.title\n"
			+ "  from formula_section fs, formula_table ft, formula_idx f\n"
			+ " where ft.formula_id = ? and ft.section_id = fs.section_id\n"
			+ "   and f.formula_id = ft.formula_id\n"
			+ " ORDER BY fs.sorter ";

	static final String SQL_PRODUCT_NOTES = ""
			+ "select p.value, p.note_id\n" + "  from product_notes p\n"
			+ " where p.formula_id = ?\n" + "order by p.note_id";

	/**
	 * Customer access and subscription delegates share PREFS_NAME, while the customer type
	 * delegate is given the class's simple name as its preferences name.
	 */
	CustomerAccessDaoImpl customerAccessDao = new CustomerAccessDaoImpl();
	SubscriptionDaoImpl subscriptionDao;
	CustomerTypeDaoImpl customerTypeDao;

	/**
	 * Builds the delegates with whatever context the base class holds at construction; setContext
	 * later pushes a new context to each of them.
	 */
	public NeoFaxDaoImpl() {
		customerAccessDao.setContext(this.context);
		customerAccessDao.setPreferencesName(PREFS_NAME);

		subscriptionDao = new SubscriptionDaoImpl();
		subscriptionDao.setContext(this.context);
		subscriptionDao.setPreferencesName(PREFS_NAME);

		customerTypeDao = new CustomerTypeDaoImpl();
		customerTypeDao.setContext(context);
		customerTypeDao.setPreferencesName(this.getClass().getSimpleName());
	}

	@Override
	protected DaoException newDaoException(String message, Throwable cause) {
		// Supplies NeoFaxDaoException as the DaoException type for this DAO.
		return new NeoFaxDaoException(message, cause);
	}

	@Override
	public void setContext(Context context) {
		// super.setContext runs first so that this.context, which is forwarded to every delegate,
		// already holds the new value.
		super.setContext(context);
		customerAccessDao.setContext(this.context);
		subscriptionDao.setContext(this.context);
		customerTypeDao.setContext(this.context);
	}

	@Override
	protected void initCryptor() {
		// The two delegates that store protected data get the same cryptor this DAO just set up.
		super.initCryptor();
		customerAccessDao.setCryptor(cryptor);
		subscriptionDao.setCryptor(cryptor);
	}

	@Override
	protected String getAboutTablename() {
		return "app_about";
	}

	@Override
	public List<DrugSummaryInfo> fetchDrugSummary() {
		// Removing the token leaves no id filter, so every drug row with a nonzero id is listed.
		String sql = SQL_DRUG_SUMMARY.replace(IN_CLAUSE_TOKEN, "");
		return fetchDrugSummaryQuery(sql);

	}

	@Override
	public List<DrugSummaryInfo> fetchFormulaSummary() {

		String sql = SQL_FORMULA_SUMMARY.replace(IN_CLAUSE_TOKEN, "");
		return fetchFormulaSummaryQuery(sql);

	}

	@Override
	public List<DrugSummaryInfo> fetchDrugSummaryById(
			List<Long> pPartiallyMatchDrugIds) {

		// build the in-clause from the given drug ids
		StringBuilder sb = new StringBuilder();
		// For ids [3, 7, 12] this builds "and d.drug_id in (3,7,12)"; the comma is skipped after
		// the last element.
		sb.append("and d.drug_id in (");
		int idx = 0;
		for (Long id : pPartiallyMatchDrugIds) {
			sb.append(String.valueOf(id));
			if (idx < pPartiallyMatchDrugIds.size() - 1) {
				sb.append(",");
			}
			idx++;
		}
		sb.append(")");

		String sql = SQL_DRUG_SUMMARY.replace(IN_CLAUSE_TOKEN, sb);
		return fetchDrugSummaryQuery(sql);

	}

	/**
	 * Shared by both drug summary paths; the caller has already replaced the token, so the SQL
	 * runs with no bound arguments.
	 */
	List<DrugSummaryInfo> fetchDrugSummaryQuery(String pSql) {
		open();

		List<DrugSummaryInfo> list = new ArrayList<DrugSummaryInfo>();
		try {
			Cursor cursor = sqlDb.rawQuery(pSql, null);
			while (cursor.moveToNext()) {
				DrugSummaryInfo info = new DrugSummaryInfo();
				info.setId(cursor.getLong(0));
				info.setName(cursor.getString(1));

				// When a drug is flagged as having a generic, a second query runs on the same open
				// connection. Each matching row overwrites the generic name, so the last row wins,
				// and with no matching row the generic name is never set. Otherwise the brand name
				// doubles as the generic name.
				if (cursor.getInt(2) == HAS_GENERIC) {
					// get generic name
					Cursor c = sqlDb.rawQuery(SQL_DRUG_GENERIC,
							new String[] { String.valueOf(cursor.getLong(0)) });
					while (c.moveToNext()) {
						info.setGenericName(c.getString(1));
					}
					c.close();
				} else {
					info.setGenericName(cursor.getString(1));
				}
				list.add(info);
			}
			cursor.close();
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch drug summary", e);
		} finally {
			close();
		}

		Log.i(getClass().getSimpleName(), "drug list size= " + list.size());
		return list;
	}

	/**
	 * Formulas reuse DrugSummaryInfo, with the title stored as both name and generic name, so they
	 * can be listed in the same way as drugs.
	 */
	List<DrugSummaryInfo> fetchFormulaSummaryQuery(String pSql) {
		open();

		List<DrugSummaryInfo> list = new ArrayList<DrugSummaryInfo>();
		try {
			Cursor cursor = sqlDb.rawQuery(pSql, null);
			while (cursor.moveToNext()) {
				DrugSummaryInfo info = new DrugSummaryInfo();
				info.setId(cursor.getLong(0));
				info.setName(cursor.getString(1));
				info.setGenericName(cursor.getString(1));
				list.add(info);
			}
			cursor.close();
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch formula summary", e);
		} finally {
			close();
		}

		Log.i(getClass().getSimpleName(), "formula list size= " + list.size());
		return list;
	}

	@Override
	public List<DrugClassSummaryInfo> fetchClassSummary() {
		open();

		DrugClassSummaryInfo info = null;
		List<DrugClassSummaryInfo> list = new ArrayList<DrugClassSummaryInfo>();
		try {
			Cursor cursor = sqlDb.rawQuery(SQL_CLASS_SUMMARY, null);
			while (cursor.moveToNext()) {
				// Starts a new class object whenever class_id changes from the previous row, so it
				// depends on all rows of one class being adjacent. Rows (4,A,10), (4,A,11),
				// (9,B,10) give class 4 with drugs 10 and 11, and class 9 with drug 10.
				if (info == null || info.getId() != cursor.getLong(0)) {
					if (info != null) {
						list.add(info);
					}
					info = new DrugClassSummaryInfo();
					info.setId(cursor.getLong(0));
					info.setName(cursor.getString(1));
				}
				info.addDrugId(cursor.getLong(2));
			}
			// Adds the last class after the loop, since the loop adds a class only when the next
			// one begins; an empty cursor adds nothing.
			if (info != null) {
				list.add(info);
			}
			cursor.close();
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch drug summary", e);
		} finally {
			close();
		}

		Log.i(getClass().getSimpleName(), "drugclass list size= " + list.size());

		return list;
	}

	@Override
	public List<DrugDetail> fetchDrugDetail(long id) {

		open();
		List<DrugDetail> list = new ArrayList<DrugDetail>();

		try {
			Cursor cursor = sqlDb.rawQuery(SQL_DRUG_DETAIL,
					new String[] { String.valueOf(id) });
			while (cursor.moveToNext()) {
				// Subsections under a section named "Title" are skipped, so only content sections
				// become DrugDetail entries.
				if (!cursor.getString(1).equals("Title")) {
					DrugDetail monograph = new DrugDetail();
					monograph.setId(id);
					monograph.setSubsectionId(cursor.getLong(0));
					monograph.setSectionName(cursor.getString(1));
					monograph.setSubsectionName(cursor.getString(2));
					monograph.setSectionId(cursor.getLong(3));
					monograph.setMonograph(cursor.getString(4));
					list.add(monograph);
				}

			}
			cursor.close();
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch drug detail", e);
		} finally {
			close();
		}
		// monographs are returned in the query's order
		Log.i(getClass().getSimpleName(), "drug detail size= " + list.size());
		return list;
	}

	private List<DrugDetail> sortDetail(List<DrugDetail> list) {
		List<DrugDetail> dList = new ArrayList<DrugDetail>();

		int[] ids = getDrugSubSectionTableCount();
		// compare generated ids with the section ids of the details

		for (int i = 0; i < ids.length; i++) {
			DrugDetail dt = hasDetail(list, ids[i]);
			if (dt != null) {
				dList.add(dt);
			}
		}
		return dList;
	}

	private int[] getDrugSubSectionTableCount() {
		open();

		int[] ids = null;
		try {
			// generate ids 0..count-1 from the drug_sub_section row count
			long count = DatabaseUtils.queryNumEntries(sqlDb,
					TABLE_DRUG_SUB_SECTION);

			ids = new int[(int) count]; // assuming count fits in an int
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}

		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch drug_sub_section count", e);
		} finally {

			close();
		}
		return ids;
	}

	private DrugDetail hasDetail(List<DrugDetail> tlist, int id) {

		for (int i = 0; i < tlist.size(); i++) {
			if (tlist.get(i).getSectionId() == id) {
				return tlist.get(i);
			}
		}
		return null;
	}

	@Override
	public List<FormulasDetali> fetchFormulaDetail(long id) {
		open();

		List<FormulasDetali> list = new ArrayList<FormulasDetali>();
		try {
			Cursor cursor = sqlDb.rawQuery(SQL_FORMULA_DETAIL,
					new String[] { String.valueOf(id) });

			while (cursor.moveToNext()) {
				FormulasDetali formuladetail = new FormulasDetali();
				formuladetail.setId(id);
				formuladetail.setFormulaId(id);
				formuladetail.setTitle(cursor.getString(3));
				formuladetail.setSectionName(cursor.getString(0));
				formuladetail.setPerCalValue(cursor.getString(1));
				formuladetail.setPerLiterValue(cursor.getString(2));
				list.add(formuladetail);

			}
			cursor.close();

			// get notes for product(formula) detail
			Cursor cursor2 = sqlDb.rawQuery(SQL_PRODUCT_NOTES,
					new String[] { String.valueOf(id) });
			// Keyed by note_id; if two rows share an id, the later row's text replaces the earlier
			// one.
			HashMap<Integer, String> notes = new HashMap<Integer, String>();
			while (cursor2.moveToNext()) {
				notes.put(cursor2.getInt(1), cursor2.getString(0));
			}
			String htmlstring = notesToHtml(notes);
			// The notes HTML is attached only to the first row; a formula with no detail rows
			// gets an empty list.
			if (!list.isEmpty()) list.get(0).setNote(htmlstring);
			cursor2.close();

		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch drug detail", e);
		} finally {
			close();
		}

		Log.i(getClass().getSimpleName(), "drug detail size= " + list.size());
		return list;
	}

	/**
	 * Walks note ids 1 to 10 in ascending order, whatever order the map holds them in; any other
	 * id is ignored. Id 1 adds only a style block and a "Product Notes" header, not its own text.
	 * Ids 5, 6 and 7 get a marked source label, id 10 is handled as table markup, and the rest
	 * become plain lines. For {1:x, 5:soy} the result is the header followed by a line reading "†
	 * Protein Source: soy".
	 */
	private String notesToHtml(HashMap<Integer, String> notes) {
		String note = "";
		HashMap<Integer, String> footnotes = new HashMap<Integer, String>();
		footnotes.put(5, "<sup>&dagger;</sup> Protein Source: ");
		footnotes.put(6, "<sup>&dagger;&dagger;</sup> Fat Source: ");
		footnotes.put(7, "<sup>&sect;</sup> Carbohydrate Source: ");
		for (int i = 1; i < 10 + 1; i++) {
			if (notes.get(i) != null) {
				switch (i) {
				case 1:
					// notes section header
					note += "<style>p{color:white;background-color:#C0C0C0;font-weight: bold;font-size:20px}\"</style>";
					note += "<p>Product Notes</p>";
					break;

				case 5: // &#8224;
				case 6:// &#8225;
				case 7:// &#167;
					note += createHtmlLine(footnotes.get(i), notes.get(i));
					break;
				case 10:
					// Assigned rather than appended, because createTableNotes returns the text
					// built so far with the table added.
					note = createTableNotes(note, notes.get(10));
					break;
				default:

					note += createHtmlLine("", notes.get(i));
					break;
				}
			}
		}
		return note;
	}

	private String createHtmlLine(String head, String text) {
		// Puts the label and text in one header cell spanning five columns, followed by a line
		// break.
		return "</tr><th align=\"left\" colspan=\"5\" rowspan=\"1\" >" + head
				+ text + " </th></tr><br/> ";
	}

	/**
	 * Keeps the given text from each "<caption" onward and puts a table tag with fixed border and
	 * padding attributes in front of it. With one caption this is a single table. With two, the
	 * first slice runs up to the last "<table" in the text, then a <br/>, then the second table.
	 */
	private String createTableNotes(String note, String text) {
		int first = text.indexOf("<caption"), last = text
				.lastIndexOf("<caption");
		if (first == last) {
			note += "<table border=\"1\" cellpadding=\"2\" cellspacing=\"1\" "
					+ text.substring(first);

		} else {
			note += "<table border=\"1\" cellpadding=\"2\" cellspacing=\"1\" "
					+ text.substring(first, text.lastIndexOf("<table"))
					+ "<br/>";
			note += "<table border=\"1\" cellpadding=\"2\" cellspacing=\"1\" "
					+ text.substring(last);
		}
		return note;
	}

	@Override
	public List<String> fetchWhatsNewDeleted() {
		return null;
	}

	static final String PREFS_NAME = "DrugsDaoImpl";
	static final String WHATS_NEW = "whats_new";

	static final String KEY_LAST_UPDATE = "last_update";

	/**
	 * Casts both arguments to String and compares their lower-case forms, so "apple" sorts before
	 * "Banana".
	 */
	public class caseInsensitiveComparator implements
			Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			return ((String) o1).toLowerCase().compareTo(((String) o2).toLowerCase());
		}
	}

	@Override
	public List<String> fetchWhatsNewAdded() {
		return fetchWhatsNew(WHATS_NEW);
	}

	/**
	 * Reads every key and value row from the named table and returns one HTML string inside a
	 * single-element list.
	 */
	List<String> fetchWhatsNew(String sectionName) {
		open();

		String SQL_WHATS_NEW = "select " + WHATS_UP_KEY_COLUMN_NAME + ","
				+ WHATS_UP_VALUE_COLUMN_NAME + " from " + sectionName;

		// LinkedHashMap keeps cursor order for the rendered output; a repeated key keeps its first
		// position but takes the later value.
		Map<String, String> keyMap = new LinkedHashMap<String, String>();
		List<String> list = null;
		try {
			Cursor cursor = sqlDb.rawQuery(SQL_WHATS_NEW, null);
			while (cursor.moveToNext()) {
				keyMap.put(
						cursor.getString(cursor
								.getColumnIndex(WHATS_UP_KEY_COLUMN_NAME)),
						cursor.getString(cursor
								.getColumnIndex(WHATS_UP_VALUE_COLUMN_NAME)));
			}
			cursor.close();

			StringBuilder whatsupText = new StringBuilder();

			for (Map.Entry<String, String> entry : keyMap.entrySet()) {
				// The "title" key becomes a bold heading followed by two breaks.
				if (entry.getKey().equals("title")) {

					whatsupText.append("<strong>" + entry.getValue()
							+ "</strong></br>" + "</br>");

				}

				else {

					// Any other key whose last character is "e" is shown as a bold subheading. All
					// remaining keys hold lists of items.
					if (entry.getKey()
							.substring(entry.getKey().length() - 1)
							.equals("e")) {

						whatsupText.append("<strong>" + entry.getValue()
								+ "</strong></br>");

					} else {
						// values are pipe delimited; list them sorted
						// regardless of case
						List<String> sortedList = Arrays.asList(entry.getValue()
								.split("\\| "));
						// Values are split on "| " first; if that gives only one piece, they are
						// split on a bare "|". "Zinc| aspirin| Caffeine" becomes aspirin,
						// Caffeine, Zinc once sorted.
						if (!(sortedList.size() > 1)) {
							sortedList = Arrays.asList(entry.getValue().split(
									"\\|"));
						}

						// Arrays.asList gives a fixed-size list, but sorting only sets elements,
						// so it can be sorted in place.
						Collections.sort(sortedList,
								new caseInsensitiveComparator());
						whatsupText.append("<ul>");
						for (String s : sortedList) {
							whatsupText.append("<li> " + s + "</li>");
						}
						whatsupText.append("</ul>");
					}
				}
			}

			// replace trademarks and registered tag
			String modifiedWhatsup = whatsupText.toString();
			// replaceAll takes a regex, and these symbols have no special meaning in one, so they
			// are matched literally.
			modifiedWhatsup = modifiedWhatsup.replaceAll("™", "&trade;");
			modifiedWhatsup = modifiedWhatsup.replaceAll("®", "&reg;");

			list = new ArrayList<String>();
			list.add(modifiedWhatsup);

		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch whatsnew", e);
		} finally {
			close();
		}

		return list;
	}

	// METADATA
	static final String KEY_EULA = "asked_eula";

	// END METADATA

	/*** BEGIN APP STATE ***/
	static final String KEY_LAST_LOG_ACTIVITY = "last_log_activity";

	public String fetchLastLogActivity() {
		return fetchKeyValue(KEY_LAST_LOG_ACTIVITY);
	}

	public void persistLastLogActivity(String lastLogActivity) {
		// Passes the currently stored value as the third argument alongside the new one.
		persistKeyValue(KEY_LAST_LOG_ACTIVITY, lastLogActivity,
				fetchKeyValue(KEY_LAST_LOG_ACTIVITY));
	}

	/*** END APP STATE ***/

	/*** BEGIN CUSTOMER ACCESS ***/

	/** BEGIN BUSINESS RULE INCLUDES **/
	@Override
	public String fetchCurrentPassword() {
		// Sets up the cryptor first so the delegate holds it before it reads the encrypted value.
		initCryptor();
		return customerAccessDao.fetchCurrentPassword();
	}

	@Override
	public void persistCurrentPassword(String pCurrentPassword) {
		initCryptor();
		customerAccessDao.persistCurrentPassword(pCurrentPassword);
	}

	@Override
	public CustomerPassword fetchPasswordDetail(String password) {
		// Lends the open database handle to the delegate; the finally block closes it even after a
		// successful return.
		open();
		try {
			return customerAccessDao.fetchPasswordDetail(sqlDb, password);
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("fetch password detail", e);
		} finally {
			close();
		}
	}

	@Override
	public void persistPasswordExpiration(String password) {
		open();
		try {
			customerAccessDao.persistPasswordExpiration(sqlDb, password);
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException("persist password expiration for "
					+ password, e);
		} finally {
			close();
		}
	}

	/**
	 * Same open, delegate, close pattern as the other password calls, but with no password
	 * argument.
	 */
	public void sunsetPasswordExpiration() {
		open();
		try {
			customerAccessDao.sunsetPasswordExpiration(sqlDb);
		} catch (SQLiteException e) {
			throw new NeoFaxDaoException(
					"persist password expiration for password", e);
		} finally {
			close();
		}
	}

	/** END BUSINESS RULE INCLUDES **/

	/*** END CUSTOMER ACCESS ***/

	/*** BEGIN SUBSCRIPTION ***/

	@Override
	public SubscriptionDetails fetchSubscription() {
		initCryptor();
		return subscriptionDao.fetchSubscription();
	}

	@Override
	public void persistSubscription(SubscriptionDetails pSubscriptionDetails) {
		initCryptor();
		subscriptionDao.persistSubscription(pSubscriptionDetails);
	}

	/*** END SUBSCRIPTION ***/

	/*** BEGIN CONTENT METADATA ***/
	@Override
	public boolean fetchAskedAboutEula() {
		String asked = fetchKeyValue(KEY_EULA);
		// True only when the stored text is exactly "true"; a missing value or any other text
		// gives false.
		return (asked != null && asked.equals(String.valueOf(true)));
	}

	@Override
	public void persistAskedAboutEula(boolean asked) {
		// Stores the boolean as the text "true" or "false", which is the form fetchAskedAboutEula
		// checks for.
		persistKeyValue(KEY_EULA, String.valueOf(asked),
				fetchKeyValue(KEY_EULA));
	}

	/*** END CONTENT METADATA ***/

	/*** BEGIN WHATS NEW ***/
	@Override
	public String fetchLastUpdate() {
		return fetchKeyValue(KEY_LAST_UPDATE);
	}

	@Override
	public void persistLastUpdate(String lastest) {
		// Reads the current value first and passes it with the new one, as the other persist
		// methods here do.
		persistKeyValue(KEY_LAST_UPDATE, lastest, fetchLastUpdate());

	}

	@Override
	protected String getDbAssetName() {
		return DB_ASSET_NAME;
	}

	@Override
	protected String getDbFileName() {
		return DB_FILE_NAME;
	}

	@Override
	protected String getDbFilePath() {
		return DB_FILE_PATH;
	}

	@Override
	public String getCryptorPackage() {
		return "com.torleno.neofax";
	}

	/**
	 * A format pattern with one %s slot.
	 */
	static final String DB_FILE_PATH = "/data/data/%s/databases/";

	static final String DB_FILE_NAME = "iMDX.sqlite";

	static final String DB_ASSET_NAME = "iMDX.zip";

	/*** BEGIN CUSTOMER TYPE ***/

	@Override
	public String fetchCustomerType() {
		// Calls straight through with no initCryptor, unlike the password and subscription calls.
		return customerTypeDao.fetchCustomerType();
	}

	@Override
	public void persistCustomerType(String customerType) {
		customerTypeDao.persistCustomerType(customerType);
	}

	/*** END CUSTOMER TYPE ***/

	@Override
	public boolean wasExpirationTextShownToday(Context context) {
		// Sets up the cryptor before the delegate checks the shown-today state for the given
		// context.
		initCryptor();
		return customerAccessDao.wasExpirationTextShownToday(context);
	}

	@Override
	public void markExpirationTextShownToday(Context context) {
		initCryptor();
		customerAccessDao.markExpirationTextShownToday(context);

	}

	/**
	 * Column names read by fetchWhatsNew; the cursor looks up both by name rather than by
	 * position.
	 */
	private static final String WHATS_UP_KEY_COLUMN_NAME = "key";
	private static final String WHATS_UP_VALUE_COLUMN_NAME = "value";

}
