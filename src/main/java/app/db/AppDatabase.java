/*
 * Wraps one SQLite database opened through an SQLiteOpenHelper and offers create, insert, update,
 * delete and query helpers for company, contact, customer and app-setting tables and their
 * attachment tables. The constructor fills the shared column-name fields and opens a writable
 * handle, which every other method reaches through getDatabase. Create methods build "create table
 * if not exists" statements from parallel name and type arrays, while insert and update methods
 * map parallel name and value arrays into ContentValues. Query methods run raw SQL and turn each
 * cursor into string arrays through readStringRows or readRowList, which close the cursor and
 * return null when no row matched.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

public final class AppDatabase {
    /**
     * Kept from the constructor; the shown code only passes it on to the helper.
     */
    public final Context context;
    /**
     * Declared SQL types used in generated column definitions; under SQLite type affinity
     * "integer" gives INTEGER, "double" gives REAL, and "long" gives NUMERIC affinity.
     */
    public final String integerType;
    public final String longType;
    public final String textType;
    public final String doubleType;
    /**
     * Column-name fields are assigned once in the constructor and shared by the create, insert,
     * update and query methods, so every statement names the same columns.
     */
    public final String companyId;
    public final String contactId;
    public final String appSettingId;
    public final String userId;
    public final String logoUrl;
    public final String bannerUrl;
    public final String logoImgName;
    public final String bannerImgName;
    public final String imgUrl;
    public final String imgName;
    public final String thumbnailUrl;
    public final String thumbnailName;
    public final String createdTime;
    public final String updatedTime;
    public final String expireTime;
    public final String releaseTime;
    public final String nameColumn;
    public final String titleColumn;
    public final String promoPercent;
    public final String latColumn;
    public final String lngColumn;
    public final String aboutCompany;
    public final String dobColumn;
    public final String addressColumn;
    public final String phoneColumn;
    public final String viberColumn;
    public final String patientIdColumn;
    public final String imgTxtOrder;
    public final String imgTxt;
    public final String priorityColumn;
    public final String videoLinks;
    /**
     * Opens or creates the database file; its callbacks do nothing, so tables exist only after the
     * create methods below have run.
     */
    public final AppDatabase.DbOpenHelper dbHelper;
    /**
     * Null until openDatabase runs, which the constructor does; each later openDatabase call
     * reassigns it.
     */
    public SQLiteDatabase database;


    /**
     * newValues must line up, in order, with the ten listed columns and have at least ten entries.
     * _id is not in the list, so the key never changes. Returns the number of rows updated, 0 when
     * no company has that id.
     */
    public final int updateCompany(String[] newValues, int companyID) {
        return this.updateRows("tbl_company", "_id = " + companyID,
                new String[]{this.nameColumn, this.titleColumn, this.aboutCompany, this.logoUrl, this.bannerUrl, this.logoImgName,
                        this.bannerImgName, this.createdTime, this.expireTime, this.updatedTime}, newValues);
    }

    /**
     * Needs thirteen values in the listed order, from company_id through upd_tm. crd_tm is
     * included here, unlike in updateAppSetting.
     */
    public final int updateContact(String[] newValues, int contactID) {
        return this.updateRows("tbl_contact", "_id = " + contactID,
                new String[]{this.companyId, this.titleColumn, "status", this.imgTxtOrder, this.logoUrl, this.bannerUrl, this.logoImgName,
                        this.bannerImgName, this.priorityColumn, this.latColumn, this.lngColumn, this.createdTime, this.updatedTime}, newValues);
    }

    /**
     * The nine columns leave out _id and status; status is changed separately through
     * updateCustomerStatus.
     */
    public final int updateCustomer(String[] newValues, String customerID) {
        return this.updateRows("tbl_customer", "_id = " + customerID,
                new String[]{this.nameColumn, this.phoneColumn, this.addressColumn, this.dobColumn, this.latColumn, this.lngColumn,
                        this.viberColumn, "email", this.patientIdColumn}, newValues);
    }

    /**
     * The first column gets PRIMARY KEY and the last one writes the closing ");". For example,
     * names {_id, a, b} with types {integer, text, long} give "create table if not exists T(_id
     * integer PRIMARY KEY, a text, b long);". Callers pass at least two columns, because only a
     * column after the first writes the closing parenthesis. columnTypes must be at least as long
     * as columnNames.
     */
    public final boolean createTableWithPrimaryKey(String tableName, String[] columnNames, String[] columnTypes) {
        String sqlStmt = "create table if not exists " + tableName + "(";
        int columnCount = columnNames.length;
        boolean retVar = false;
        StringBuffer columnsSql = new StringBuffer();

        for (int ix = 0; ix < columnCount; ++ix) {
            if (ix == 0) {
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + " PRIMARY KEY, ");
            } else {
                String closer;
                if (ix == columnCount - 1) {
                    closer = ");";
                    columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
                } else {
                    closer = ", ";
                    columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
                }
            }
        }

        sqlStmt += columnsSql;

        // A rejected statement is caught and printed, and false is returned. Because of "if not
        // exists", an existing table also yields true, with its columns left as they were.
        try {
            if (!this.isDatabaseOpen()) {
                this.openDatabase();
            }

            this.getDatabase().execSQL(sqlStmt);
            retVar = true;
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }

        return retVar;
    }

    /**
     * Same statement shape without a key clause. For example, {a, b} with {text, long} give
     * "create table if not exists T(a text, b long);". A single column works, but empty arrays
     * leave the statement unclosed, so SQLite rejects it and the method returns false.
     */
    public final boolean createTable(String tableName, String[] columnNames, String[] columnTypes) {
        String sqlStmt = "create table if not exists " + tableName + "(";
        int columnsCount = columnNames.length;
        boolean created = false;
        StringBuffer columnsSql = new StringBuffer();

        for (int ix = 0; ix < columnsCount; ++ix) {
            String closer;
            if (ix == columnsCount - 1) {
                closer = ");";
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
            } else {
                closer = ", ";
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
            }
        }

        sqlStmt += columnsSql;

        try {
            if (!this.isDatabaseOpen()) {
                this.openDatabase();
            }

            this.getDatabase().execSQL(sqlStmt);
            created = true;
        } catch (SQLException sqlE) {
            sqlE.printStackTrace();
        }

        return created;
    }

    /**
     * Builds the statement inline instead of calling createTable, so _id can be "integer PRIMARY
     * KEY autoincrement". In SQLite this form is allowed only on an INTEGER PRIMARY KEY, and it
     * assigns ids that are never reused. This is what lets insertCustomer leave out _id.
     */
    public final void createCustomerTable() {
        String[] columnNames = new String[]{
                "_id", this.nameColumn, this.phoneColumn, this.dobColumn, this.latColumn,
                this.lngColumn, this.addressColumn, "status", this.viberColumn, "email", this.patientIdColumn
        };
        String[] columnTypes = new String[11];
        columnTypes[0] = this.integerType;
        String typeText = this.textType;
        columnTypes[1] = typeText;
        columnTypes[2] = typeText;
        columnTypes[3] = typeText;
        // lat and lng default to 0.0 and status to 0, so rows inserted without them still hold
        // numbers.
        columnTypes[4] = this.doubleType + " default 0.0";
        columnTypes[5] = this.doubleType + " default 0.0";
        columnTypes[6] = this.textType;
        columnTypes[7] = this.integerType + " default 0";
        typeText = this.textType;
        columnTypes[8] = typeText;
        columnTypes[9] = typeText;
        columnTypes[10] = typeText;
        String tableName = "tbl_customer";
        String sqlStmt = "create table if not exists " + tableName + "(";
        int columnCount = columnNames.length;
        StringBuffer columnsSql = new StringBuffer();

        for (int ix = 0; ix < columnCount; ++ix) {
            String closer;
            if (ix == 0) {
                closer = " PRIMARY KEY autoincrement, ";
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
            } else if (ix == columnCount - 1) {
                closer = ");";
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
            } else {
                closer = ", ";
                columnsSql.append(columnNames[ix] + " " + columnTypes[ix] + closer);
            }
        }

        sqlStmt += columnsSql;

        // Any exception, not only SQLException, is printed and swallowed; callers get no signal
        // that creation failed.
        try {
            if (!this.isDatabaseOpen()) {
                this.openDatabase();
            }

            this.getDatabase().execSQL(sqlStmt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of rows removed: 0 when nothing matches, and at most 1 when _id is the
     * table key.
     */
    public final int deleteById(String tableName, int deleteRowId) {
        String whereClause = "_id = " + deleteRowId;
        if (!this.isDatabaseOpen()) {
            this.openDatabase();
        }

        return this.getDatabase().delete(tableName, whereClause, null);
    }

    /**
     * Returns img_txt from the newest app setting, by highest _id, whose status is not 1 and whose
     * title matches txtTitle ignoring case. It returns null if either table is missing or nothing
     * matches. The title is bound as a "?" parameter. The join pairs each attachment's
     * app_setting_id with its parent's _id.
     */
    public final String getImgTxtByName(String txtTitle, boolean isCheckDate) {
        if (!this.tableExists("tbl_app_setting") || !this.tableExists("tbl_app_setting_attach")) return null;
        String sqlStmt = "select " + this.imgTxt + " from tbl_app_setting_attach attach join tbl_app_setting appset on " +
                "(appset._id = " + this.appSettingId + ") where appset.status != 1 and " + this.titleColumn + " COLLATE " +
                "nocase " +
                "= ?";
        // Keeps only settings inside their time window: rls_tm <= now, and exp_tm either below 1
        // (no expiry) or later than now. For example, with now = 1000 and rls_tm = 900, exp_tm = 0
        // matches, exp_tm = 950 is dropped, and rls_tm = 1100 is dropped. Stored times must be
        // epoch milliseconds to compare with currentTimeMillis.
        if (isCheckDate) {
            long now = System.currentTimeMillis();
            String releaseColumn = this.releaseTime;
            String expireColumn = this.expireTime;
            sqlStmt += " and " + now + " >= appset." + releaseColumn + " and " + "(appset." + expireColumn + " < 1 or appset." + expireColumn + " > " +
                    now + ')';
        }

        // "limit 1" means readStringRows returns at most a one-row array, so only the first row is
        // read.
        sqlStmt += " order by appset._id desc limit 1";
        SQLiteDatabase db = this.getDatabase();
        Cursor cursor = db.rawQuery(sqlStmt, new String[]{txtTitle});

        String imgTxt = null;
        // readStringRows consumes and closes the cursor. Its null return, meaning no match, is
        // handled just below.
        String[][] imgTxtList = this.readStringRows(cursor, new String[]{this.imgTxt});

        if (imgTxtList != null) {
            if (imgTxtList[0] != null) {
                String[] firstRow = imgTxtList[0];
                imgTxt = firstRow[0];
            }
            return imgTxt;
        } else {
            return null;
        }
    }

    /**
     * Returns one array per active contact of the company, with five contact columns followed by
     * that contact's attachment texts joined by "<br>". It returns null when either table is
     * missing or the company has no active contact.
     */
    public final Vector<String[]> getContactsWithAttachments(int companyID) {
        if (!this.tableExists("tbl_contact") || !this.tableExists("tbl_contact_attach")) return null;
        // Contacts with status 1 are left out, and results come in _id order. readRowList then
        // keeps only _id, title, priority, lat and lng, in that order.
        String sqlStmt = "select * from tbl_contact where status != 1 and " + this.companyId + " = " + companyID + " order by _id";
        Cursor cursor = this.getDatabase().rawQuery(sqlStmt, null);

        Vector<String[]> companyList = this.readRowList(cursor, new String[]{"_id", this.titleColumn, this.priorityColumn, this.latColumn, this.lngColumn});
        if (companyList == null) return null;

        // ~CntID~ is replaced by the _id of each contact
        String attachQuery = "select * from tbl_contact_attach where " + this.contactId + " = ~CntID~ order by " + this.priorityColumn;
        // Only index 2 (img_txt) of each attachment row is used below. Attachments are read in
        // priority order, so the joined text follows that order.
        String[] attachColumns = new String[]{"_id", this.contactId, this.imgTxt, this.priorityColumn};
        Vector<String[]> retVal = new Vector<>();

        for (String[] row : companyList) {
            if (row != null) {
                SQLiteDatabase db = this.getDatabase();
                // Substitutes the contact's _id (row[0]) into the query template, giving one
                // attachment query per contact.
                Pattern pattern = Pattern.compile("~CntID~");
                String contactRowId = row[0];
                Cursor attachCursor = db.rawQuery(pattern.matcher(attachQuery).replaceAll(contactRowId), null);
                Vector<String[]> attachList = this.readRowList(attachCursor, attachColumns);
                // A contact with no attachment rows is skipped and does not appear in the result
                // at all.
                if (attachList == null) {
                    continue;
                }
                StringBuffer attachText = new StringBuffer();

                // Null or empty texts are skipped; the others are trimmed and each is followed by
                // "<br>". For example, {" a ", null, "b"} builds "a<br>b<br>".
                for (String[] attach : attachList) {
                    if (attach != null) {
                        if (!((attach[2] != null ? attach[2] : "").length() == 0)) {
                            String text = attach[2];
                            attachText.append(StringsKt.trim((CharSequence) text).toString() + "<br>");
                        }
                    }
                }

                // Removes the final "<br>", so the example above becomes "a<br>b". Since the
                // buffer ends with that marker, lastIndexOf finds exactly that last one.
                boolean endsWithBreak = attachText.toString().endsWith("<br>");
                if (endsWithBreak) {
                    attachText.delete(attachText.lastIndexOf("<br>"), attachText.length());
                }

                // Build row
                String[] rowWithAttach = new String[row.length + 1];
                for (int i = 0; i < rowWithAttach.length; i++) rowWithAttach[i] = "";
                System.arraycopy(row, 0, rowWithAttach, 0, row.length);
                String attachString = attachText.toString();
                // The extra slot at index row.length (5 here) holds the joined text, trimmed
                // again, so each result row has six entries.
                rowWithAttach[row.length] = StringsKt.trim((CharSequence) attachString).toString();
                retVal.add(rowWithAttach);
            }
        }

        return retVal;
    }

    /**
     * Opening at the end means database is non-null once construction finishes.
     * getWritableDatabase may create the file, but the helper's onCreate adds nothing, so tables
     * still depend on the create methods.
     */
    public AppDatabase(Context context, String dbName, int dbVersion) {
        this.context = context;
        this.integerType = "integer";
        this.longType = "long";
        this.textType = "text";
        this.doubleType = "double";
        this.companyId = "company_id";
        this.contactId = "contact_id";
        this.appSettingId = "app_setting_id";
        this.userId = "user_id";
        this.logoUrl = "logo_url";
        this.bannerUrl = "bnr_url";
        this.logoImgName = "logo_img_name";
        this.bannerImgName = "bnr_img_name";
        this.imgUrl = "img_url";
        this.imgName = "img_name";
        this.thumbnailUrl = "thumbnail_url";
        this.thumbnailName = "thumbnail_name";
        this.createdTime = "crd_tm";
        this.updatedTime = "upd_tm";
        this.expireTime = "exp_tm";
        this.releaseTime = "rls_tm";
        this.nameColumn = "name";
        this.titleColumn = "title";
        this.promoPercent = "promo_percent";
        this.latColumn = "lat";
        this.lngColumn = "lng";
        this.aboutCompany = "about_cmp";
        this.dobColumn = "dob";
        this.addressColumn = "address";
        this.phoneColumn = "phone";
        this.viberColumn = "viber";
        this.patientIdColumn = "patientID";
        this.imgTxtOrder = "img_txt_order";
        this.imgTxt = "img_txt";
        this.priorityColumn = "priority";
        this.videoLinks = "vdo_links";
        this.dbHelper = new AppDatabase.DbOpenHelper(context, dbName, dbVersion);
        this.openDatabase();
    }

    /**
     * Needs sixteen values in the listed order. _id and crd_tm are not written, so an update keeps
     * the original key and creation time.
     */
    public final int updateAppSetting(String[] appSetList, String appSettingID) {
        String whereClause = "_id = " + appSettingID;
        return this.updateRows("tbl_app_setting", whereClause, new String[]{
                this.userId, this.companyId, this.titleColumn, this.promoPercent, "status",
                this.logoUrl, this.bannerUrl, this.logoImgName, this.bannerImgName, this.priorityColumn, this.latColumn,
                this.lngColumn, this.releaseTime, this.expireTime, this.updatedTime, this.imgTxtOrder
        }, appSetList);
    }

    /**
     * whereClause is used as given, with no bound arguments. Status goes in as its decimal text,
     * which the integer column stores as a number. getLatestCustomer reads only rows whose status
     * is 1.
     */
    public final int updateCustomerStatus(String whereClause, int status) {
        String statusValue = String.valueOf(status);
        return this.updateRows("tbl_customer", whereClause, new String[]{"status"}, new String[]{statusValue});
    }

    /**
     * Returns null without querying when the table is empty. Otherwise it returns _id,
     * logo_img_name, bnr_img_name and upd_tm of the matching row, or null when no row has that id.
     * The table must have all four columns, as tbl_company, tbl_contact and tbl_app_setting do;
     * otherwise getColumnIndexOrThrow throws.
     */
    public final String[] getRowById(String tableName, int rowId) {
        int rowCount = this.countRows(tableName);
        String[] result = null;
        if (rowCount < 1) {
            return null;
        } else {
            String sqlStmt = "select * from " + tableName + " where _id = " + rowId;
            Cursor cursor = this.getDatabase().rawQuery(sqlStmt, null);
            String[][] rows = this.readStringRows(cursor, new String[]{"_id", this.logoImgName, this.bannerImgName,
                    this.updatedTime});

            if (rows != null) {
                // Return first row
                result = rows[0];
            }

            return result;
        }
    }

    /**
     * Has no key clause, because it uses createTable. The boolean result is ignored.
     */
    public final void createAppSettingAttachTable() {
        String[] columns = new String[]{
                "_id", this.appSettingId, this.imgTxt, this.imgUrl,
                this.imgName, this.thumbnailUrl, this.thumbnailName, this.videoLinks, this.priorityColumn,
                this.createdTime, this.updatedTime
        };

        String[] types = new String[11];
        types[0] = this.integerType;
        types[1] = this.integerType;
        String typeText = this.textType;
        types[2] = typeText;
        types[3] = typeText;
        types[4] = typeText;
        types[5] = typeText;
        types[6] = typeText;
        types[7] = typeText;
        types[8] = this.integerType;
        // crd_tm and upd_tm hold long timestamps, declared "long".
        types[10] = types[9] = this.longType;

        this.createTable("tbl_app_setting_attach", columns, types);
    }

    /**
     * Eleven columns, in the same order insertCompany and updateCompany use. The three time
     * columns are "long".
     */
    public final void createCompanyTable() {
        String[] columns = new String[]{
                "_id", this.nameColumn, this.titleColumn, this.aboutCompany, this.logoUrl,
                this.bannerUrl, this.logoImgName, this.bannerImgName, this.createdTime, this.expireTime, this.updatedTime
        };

        String[] types = new String[11];
        types[0] = this.integerType;

        String typeText = this.textType;
        types[1] = typeText;
        types[2] = typeText;
        types[3] = typeText;
        types[4] = typeText;
        types[5] = typeText;
        types[6] = typeText;
        types[7] = typeText;

        String typeLong = this.longType;
        types[8] = typeLong;
        types[9] = typeLong;
        types[10] = typeLong;

        this.createTable("tbl_company", columns, types);
    }

    /**
     * Fourteen columns with _id as primary key. lat and lng are "double"; status, img_txt_order
     * and priority are "integer".
     */
    public final void createContactTable() {
        String[] columns = new String[]{
                "_id", this.companyId, this.titleColumn, "status", this.imgTxtOrder,
                this.logoUrl, this.bannerUrl, this.logoImgName, this.bannerImgName, this.priorityColumn, this.latColumn,
                this.lngColumn, this.createdTime, this.updatedTime
        };

        String[] types = new String[14];
        String typeInt = this.integerType;
        String typeText = this.textType;

        types[0] = typeInt;
        types[1] = typeInt;
        types[2] = typeText;
        types[3] = typeInt;
        types[4] = typeInt;
        types[5] = typeText;
        types[6] = typeText;
        types[7] = typeText;
        types[8] = typeText;
        types[9] = typeInt;
        types[11] = types[10] = this.doubleType;
        types[13] = types[12] = this.longType;

        this.createTableWithPrimaryKey("tbl_contact", columns, types);
    }

    /**
     * Eighteen columns whose order matches insertAppSetting exactly, so insert values map by
     * position. The types list must stay the same length as the column list.
     */
    public final void createAppSettingTable() {
        String[] columns = new String[]{
                "_id", this.userId, this.companyId, this.titleColumn, this.promoPercent, "status",
                this.logoUrl, this.bannerUrl, this.logoImgName, this.bannerImgName, this.priorityColumn, this.latColumn,
                this.lngColumn, this.createdTime, this.releaseTime, this.expireTime, this.updatedTime,
                this.imgTxtOrder
        };
        String typeInt = this.integerType;
        String typeText = this.textType;
        String typeLong = this.longType;
        String[] types = new String[]{
                typeInt, typeInt, typeInt, typeText, typeInt, typeInt,
                typeText, typeText, typeText, typeText, typeInt, this.doubleType,
                this.doubleType, typeLong, typeLong, typeLong, typeLong,
                typeInt
        };

        this.createTableWithPrimaryKey("tbl_app_setting", columns, types);
    }

    /**
     * Same layout as tbl_app_setting_attach, except contact_id links each row to a contact.
     */
    public final void createContactAttachTable() {
        String[] columns = new String[]{
                "_id", this.contactId, this.imgTxt, this.imgUrl,
                this.imgName, this.thumbnailUrl, this.thumbnailName, this.videoLinks, this.priorityColumn,
                this.createdTime, this.updatedTime
        };

        String[] types = new String[11];
        types[0] = this.integerType;
        types[1] = this.integerType;
        String typeText = this.textType;
        types[2] = typeText;
        types[3] = typeText;
        types[4] = typeText;
        types[5] = typeText;
        types[6] = typeText;
        types[7] = typeText;
        types[8] = this.integerType;
        types[10] = types[9] = this.longType;

        this.createTable("tbl_contact_attach", columns, types);
    }

    /**
     * Creates tbl_customer first if absent, so the query never fails on a missing table. It
     * returns the status-1 customer with the highest _id, or null when there is none.
     */
    public final String[] getLatestCustomer() {
        if (!this.tableExists("tbl_customer")) {
            this.createCustomerTable();
        }

        String sqlQuery = "select * from tbl_customer where status = 1 order by _id desc limit (1)";
        Cursor cursor = this.getDatabase().rawQuery(sqlQuery, null);
        // The returned array follows this list, not table order: address is index 4 and lat and
        // lng are indexes 5 and 6.
        String[][] data = this.readStringRows(cursor, new String[]{
                "_id", this.nameColumn, this.phoneColumn, this.dobColumn, this.addressColumn, this.latColumn,
                this.lngColumn, "status", this.viberColumn, "email", this.patientIdColumn
        });

        return (data != null) ? data[0] : null;
    }

    /**
     * Consumes and closes the cursor. It returns null when there are no rows, otherwise a
     * rows-by-columns array of the named columns as strings; SQL NULL comes back as null. A name
     * missing from the result makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public final String[][] readStringRows(Cursor cursor, String[] columnNames) {
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        } else {
            cursor.moveToFirst();
            int columnsCount = columnNames.length;
            int rowIndex = 0;

            String[][] data;
            // The array is sized from getCount, and rowIndex advances once per moveToNext, so each
            // cursor row fills exactly one array row.
            for (data = new String[cursor.getCount()][columnsCount]; !cursor.isAfterLast(); ++rowIndex) {
                for (int j = 0; j < columnsCount; ++j) {
                    if (data[rowIndex] != null) {
                        data[rowIndex][j] = cursor.getString(cursor.getColumnIndexOrThrow(columnNames[j]));
                    }
                }
                cursor.moveToNext();
            }

            cursor.close();
            return data;
        }
    }

    /**
     * Same contract as readStringRows, but the result is a Vector of rows: null on an empty cursor
     * and the cursor always closed on return.
     */
    public final Vector<String[]> readRowList(Cursor cursor, String[] columnNames) {
        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        Vector<String[]> result = new Vector<>();
        int columnCount = columnNames.length;
        while (!cursor.isAfterLast()) {
            String[] row = new String[columnCount];
            for (int k = 0; k < columnCount; k++) {
                row[k] = cursor.getString(cursor.getColumnIndexOrThrow(columnNames[k]));
            }
            result.add(row);
            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Returns the field without any open check; callers that need an open handle call
     * isDatabaseOpen first.
     */
    public final SQLiteDatabase getDatabase() {
        SQLiteDatabase retVal = this.database;

        return retVal;
    }

    /**
     * Returns 0 when the table does not exist. max() is an aggregate, so the cursor always holds
     * one row, and column 0 is read as a long.
     */
    public final long getMaxUpdatedTime(String tableName) {
        if (!this.tableExists(tableName)) return 0L;
        String sqlStmt = "select max(" + this.updatedTime + ") from " + tableName;
        Cursor cursor = this.getDatabase().rawQuery(sqlStmt, null);
        cursor.moveToFirst();

        long maxTime = 0L;
        if (cursor.getCount() > 0) {
            maxTime = cursor.getLong(0);
        }

        cursor.close();
        return maxTime;
    }

    /**
     * count(*) always yields one row, so count gets the table's row count. The table must exist,
     * or rawQuery throws.
     */
    public final int countRows(String tableName) {
        int count = 0;
        String sqlStmt = "select count(*) from " + tableName;
        Cursor cursor = this.getDatabase().rawQuery(sqlStmt, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            count = cursor.getInt(0);
        }

        cursor.close();
        return count;
    }

    /**
     * Every value is put as a String, and SQLite's column affinity converts numeric text in
     * integer and double columns. columnValues must be at least as long as columnNames. Returns
     * the new rowid, or -1 when the insert fails.
     */
    public final long insertRow(String tableName, String[] columnNames, String[] columnValues) {
        ContentValues contentValues = new ContentValues();
        int columnsCount = columnNames.length;

        for (int i = 0; i < columnsCount; ++i) {
            contentValues.put(columnNames[i], columnValues[i]);
        }

        if (!this.isDatabaseOpen()) {
            this.openDatabase();
        }

        return this.getDatabase().insert(tableName, null, contentValues);
    }

    /**
     * Expects eighteen values in table order, including _id, which the caller supplies.
     */
    public final long insertAppSetting(String[] values) {
        String[] columns = new String[]{
                "_id", this.userId, this.companyId, this.titleColumn, this.promoPercent, "status",
                this.logoUrl, this.bannerUrl, this.logoImgName, this.bannerImgName, this.priorityColumn, this.latColumn,
                this.lngColumn, this.createdTime, this.releaseTime, this.expireTime, this.updatedTime,
                this.imgTxtOrder
        };

        return this.insertRow("tbl_app_setting", columns, values);
    }

    public final long insertCompany(String[] values) {
        String[] columns = new String[]{
                "_id", this.nameColumn, this.titleColumn, this.aboutCompany, this.logoUrl,
                this.bannerUrl, this.logoImgName, this.bannerImgName, this.createdTime, this.expireTime, this.updatedTime
        };

        return this.insertRow("tbl_company", columns, values);
    }

    public final long insertContact(String[] values) {
        String[] columns = new String[]{
                "_id", this.companyId, this.titleColumn, "status", this.imgTxtOrder,
                this.logoUrl, this.bannerUrl, this.logoImgName, this.bannerImgName, this.priorityColumn, this.latColumn,
                this.lngColumn, this.createdTime, this.updatedTime
        };

        return this.insertRow("tbl_contact", columns, values);
    }

    /**
     * _id is left out, so the autoincrement key from createCustomerTable assigns it. The ten
     * values follow this order: name, phone, dob, lat, lng, address, status, viber, email,
     * patientID.
     */
    public final long insertCustomer(String[] values) {
        String[] columns = new String[]{
                this.nameColumn, this.phoneColumn, this.dobColumn, this.latColumn, this.lngColumn, this.addressColumn, "status",
                this.viberColumn, "email", this.patientIdColumn
        };

        String tableName = "tbl_customer";
        return this.insertRow(tableName, columns, values);
    }

    /**
     * Counts entries named tableName in sqlite_master, binding the name as a parameter. The count
     * column is looked up by its expression text "count(name)".
     */
    public final boolean tableExists(String tableName) {
        if (!isDatabaseOpen()) {
            this.openDatabase();
        }

        String sqlStmt = "SELECT count(name) FROM sqlite_master WHERE type='table' AND name=?";
        Cursor cursor = this.getDatabase().rawQuery(sqlStmt, new String[]{tableName});
        cursor.moveToFirst();

        String countColumn = "count(name)";
        int tableCount = cursor.getInt(cursor.getColumnIndexOrThrow(countColumn));
        cursor.close();
        return tableCount > 0;
    }

    /**
     * Has a side effect: it opens the database when the handle is still null, then reports whether
     * the handle is open.
     */
    public final boolean isDatabaseOpen() {
        if (this.database == null) {
            this.openDatabase();
        }

        return this.getDatabase().isOpen();
    }

    /**
     * getWritableDatabase returns the helper's already-open instance if there is one. Otherwise it
     * opens or creates the file and throws if that fails.
     */
    public final void openDatabase() {
        SQLiteDatabase writableDatabase = this.dbHelper.getWritableDatabase();
        this.database = writableDatabase;
    }

    /**
     * Does no open check of its own. whereClause is applied as given, with no bound arguments.
     * columnValues must be at least as long as columnNames. Returns the number of rows changed.
     */
    public final int updateRows(String tableName, String whereClause, String[] columnNames, String[] columnValues) {
        ContentValues contentValues = new ContentValues();
        int columnCount = columnNames.length;

        for (int i = 0; i < columnCount; ++i) {
            contentValues.put(columnNames[i], columnValues[i]);
        }

        return this.getDatabase().update(tableName, contentValues, whereClause, null);
    }

    /**
     * Inner helper whose onCreate and onUpgrade do nothing, so changing dbVersion changes no
     * schema; tables come only from AppDatabase's create methods.
     */
    public final class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String dbName, int dbVersion) {
            super(context, dbName, null, dbVersion);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
        }

        /**
         * Existing tables are kept as they are on upgrade; because the create methods use "if not
         * exists", a changed column list is not applied to a table that already exists.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
