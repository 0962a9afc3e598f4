/*
 * Pulls company, contact and app setting records from a server into a local database and image
 * folder, and obtains the API token those requests carry. sync reuses a stored token while its
 * encrypted expiry lies ahead, and otherwise authenticates through loginWithCredentials or
 * refreshToken. fetchPagedData asks for one page and passes the body to saveTableData, which
 * routes it by table name to saveCompany, saveAppSettings or saveContacts, then calls itself for
 * the next page. Each save reads fields by position from string-array resources through
 * parseJsonFields, and getJsonType tells object, array and other text apart. Most methods use the
 * manager field, which ensureManager must set first, and every request sends the token field,
 * which several calls replace.
 */
package app.sync

import android.content.Context
import app.db.DatabaseHelper
import app.imageload.OtpManager
import app.network.HttpClient
import com.ut.dr.wai.DrWaiApplication
import com.ut.dr.wai.R
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class DataSync(@JvmField val context: Context) {

    /**
     * Obtained lazily by ensureManager; it supplies the database, date parsing, file names, file
     * deletion, preferences and decryption used below. createTableIfMissing,
     * saveAppSettingAttachments, deleteAppSettingAttachments, saveContactAttachments,
     * deleteContactAttachments, refreshToken and authenticate dereference it without calling
     * ensureManager, so they rely on a caller having done so.
     */
    @JvmField var manager: OtpManager? = null
    /**
     * Asks the application's provider only while the field is null, so repeated calls keep the
     * same instance.
     */
    fun ensureManager() {
        if (manager == null) {
            manager = DrWaiApplication.fileControllerProvider.getFileController(context)
        }
    }

    @JvmField var database: DatabaseHelper? = null
    /**
     * This creates the company, contact or app setting table when it is missing. Other names,
     * including null, do nothing, and existing rows are never removed. Like every method that uses manager!!, it
     * needs ensureManager to have run first.
     */
    fun createTableIfMissing(tableName: String?) {
        if (!manager!!.database.tableExists(tableName)) {
            if ("tbl_company" == tableName) {
                manager!!.database.createCompanyTable()
            } else if ("tbl_contact" == tableName) {
                manager!!.database.createContactTable()
            } else if ("tbl_app_setting" == tableName) {
                manager!!.database.createAppSettingTable()
            }
        }
    }

    /**
     * Pairs keys and values by index, taking the count from objectResult, so keys beyond that
     * count are ignored. For keys [a, b] and values [x, y] the result is {a: x, b: y}. A
     * JSONException on any pair stops the loop, and the pairs put so far are returned.
     */
    fun toJsonObject(jsonObjectKey: Array<String>, objectResult: Array<String>): JSONObject {
        val noOfObjResult = objectResult.size
        val mObject = JSONObject()
        for (i in 0 until noOfObjResult) {
            try {
                mObject.put(jsonObjectKey[i], objectResult[i])
            } catch (e: JSONException) {
                e.printStackTrace()
                break
            }
        }
        return mObject
    }

    /**
     * Returns one string per name in paramsList, in the same order, so callers read fields by
     * position in the resource arrays. An absent name makes getString throw; the catch leaves that
     * slot as "" and moves on. Nested objects or arrays come back as their JSON text, which
     * saveCompany and parseJsonRows parse again.
     */
    fun parseJsonFields(jsonObject: JSONObject, paramsList: Array<String>): Array<String> {
        val noOfResultParam = paramsList.size
        val paramsResultList = Array(noOfResultParam) { "" }
        for (i in 0 until noOfResultParam) {
            try {
                // Trimming drops leading and trailing characters at or below the space code, which
                // covers spaces, tabs and line breaks.
                var jsonValue = jsonObject.getString(paramsList[i]).trim { it <= ' ' }
                // A value typed 0 here is neither an object nor an array. Only a whole value of
                // the letters null is removed from it. This turns the "null"
                // text that getString gives for a JSON null into "", and keeps those
                // letters inside longer text.
                if (getJsonType(jsonValue) < TYPE_OBJECT) {
                    jsonValue = Pattern.compile("^null$").matcher(jsonValue).replaceAll("")
                }
                // The combined empty-div rule must run before the lone div rules, or an empty div
                // would give two breaks instead of one. Example: <div>Hi</div><div><br></div>
                // becomes <div>Hi</div><br>, then Hi</div><br>, then Hi<br><br>. Opening p tags
                // are dropped and closing ones become <br>, in both letter cases shown.
                jsonValue = Pattern.compile("<div><br></div>").matcher(jsonValue).replaceAll("<br>")
                jsonValue = Pattern.compile("<div>").matcher(jsonValue).replaceAll("")
                jsonValue = Pattern.compile("</div>").matcher(jsonValue).replaceAll("<br>")
                jsonValue = Pattern.compile("<p>").matcher(jsonValue).replaceAll("")
                jsonValue = Pattern.compile("</p>").matcher(jsonValue).replaceAll("<br>")
                jsonValue = Pattern.compile("<P>").matcher(jsonValue).replaceAll("")
                jsonValue = Pattern.compile("</P>").matcher(jsonValue).replaceAll("<br>")
                // CRLF line endings become a single \n after all tag rules have run.
                jsonValue = Pattern.compile("\r\n").matcher(jsonValue).replaceAll("\n")
                paramsResultList[i] = jsonValue
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return paramsResultList
    }

    /**
     * Inserts one row in tbl_app_setting_attach for each object in the attachments JSON array,
     * creating the table first when absent. Rows are only added, never replaced; saveAppSettings
     * removes the old ones with deleteAppSettingAttachments before calling this.
     */
    fun saveAppSettingAttachments(attachmentsJSON: String) {
        val db = manager!!.database

        // Make sure the table exist.
        if (!db.tableExists("tbl_app_setting_attach")) {
            db.createAppSettingAttachTable()
        }

        val paramList = context.resources.getStringArray(R.array.appSettingAttachJsonResultHeader)
        // An empty array, or text that does not parse as an array, yields null and nothing is
        // written.
        val attachmentList = parseJsonRows(attachmentsJSON, paramList) ?: return
        val noOfAttachments = attachmentList.size

        val utcDateFormat = context.resources.getString(R.string.jsonDateTimeFormatFromServer)
        var values: Array<String>
        for (i in 0 until noOfAttachments) {
            // A new 11-slot array per row; its positions must match the 11 column names passed to
            // insertRow, which pairs values with columns by index.
            values = Array(11) { "" }
            values[0] = attachmentList[i][0]
            values[1] = attachmentList[i][1]
            values[2] = attachmentList[i][2]
            values[3] = attachmentList[i][3]
            // Both file names use one key joined from fields 0, 1 and 5 with underscores; for
            // fields 0 = 7, 1 = 3 and 5 = 2 the key is 7_3_2. The image name comes from field 3
            // and the thumbnail name from field 4, with different second arguments.
            values[4] = manager!!.buildImageFileName(
                attachmentList[i][3],
                4,
                attachmentList[i][0] + "_" + attachmentList[i][1] + "_" + attachmentList[i][5]
            )
            values[5] = attachmentList[i][4]
            values[6] = manager!!.buildImageFileName(
                attachmentList[i][4],
                2,
                attachmentList[i][0] + "_" + attachmentList[i][1] + "_" + attachmentList[i][5]
            )
            // Field 8 fills the videoLinks column and field 5 the priority column, so the parsed
            // order differs from the stored order.
            values[7] = attachmentList[i][8]
            values[8] = attachmentList[i][5]
            // Fields 6 and 7 are stored as the text of the value parseDate returns for them in the
            // server's date format.
            values[9] = manager!!.parseDate(attachmentList[i][6], utcDateFormat, true).toString()
            values[10] = manager!!.parseDate(attachmentList[i][7], utcDateFormat, true).toString()
            db.insertRow(
                "tbl_app_setting_attach",
                arrayOf(
                    "_id", db.appSettingId,
                    db.imgTxt, db.imgUrl, db.imgName, db.thumbnailUrl, db.thumbnailName,
                    db.videoLinks, db.priorityColumn,
                    db.createdTime, db.updatedTime
                ),
                values
            )
        }
    }

    /**
     * Removes every stored attachment row of one app setting and the image and thumbnail files
     * those rows name. Returns without change when the table is missing or readStringRows gives
     * null.
     */
    fun deleteAppSettingAttachments(appSettingId: String) {
        val db = manager!!.database

        // Make sure the table exist.
        if (!db.tableExists("tbl_app_setting_attach")) {
            return
        }

        // Delete the old attachment files and rows.
        val oldAttachments = db.readStringRows(
            db.getDatabase().rawQuery(
                "select * from tbl_app_setting_attach where " +
                        db.appSettingId + " = ?",
                arrayOf(appSettingId)
            ),
            arrayOf("_id", db.imgName, db.thumbnailName)
        ) ?: return
        // Files sit in a subfolder named by the setting id under the table's image folder; for id
        // 12 that is the folder path followed by 12/.
        val folder = manager!!.getLocalImageFolder("tbl_app_setting_attach") + appSettingId + "/"
        for (oldAttachment in oldAttachments) {
            if (oldAttachment != null) {
                // Blank or null names are skipped, so a bare folder path is never passed to
                // deleteFile.
                if (!oldAttachment[1].isNullOrEmpty()) {
                    manager!!.deleteFile(folder + oldAttachment[1])
                }
                if (!oldAttachment[2].isNullOrEmpty()) {
                    manager!!.deleteFile(folder + oldAttachment[2])
                }
                // Rows are removed by their _id, which must be integer text; a non-number throws
                // out of this method.
                db.deleteById("tbl_app_setting_attach", oldAttachment[0]!!.toInt())
            }
        }
    }

    /**
     * Mirrors a JSON array of app settings into tbl_app_setting. For each object it parses the
     * fields, removes that setting's attachments, then inserts, updates, deletes or skips the row,
     * and finally stores the attachments from the last field. With modifyTime 0 or less no stored
     * row is looked up, so every setting is handled as new. Text that is not a JSON array does
     * nothing.
     */
    private fun saveAppSettings(jsonArrStr: String, modifyTime: Long) {
        ensureManager()
        if (getJsonType(jsonArrStr) == TYPE_ARRAY) {
            try {
                val jsonArray = JSONArray(jsonArrStr.trim { it <= ' ' })
                val sizeJSONArray = jsonArray.length()

                // Save APP setting info to local db.
                val screenInfo = context.resources.getStringArray(R.array.appSettingResultHeader)
                // The attachments JSON is read from the last name in appSettingResultHeader, so
                // new names added to that array must keep it last.
                val attachParamIdx = screenInfo.size - 1
                val tbl = "tbl_app_setting"
                val folder = manager!!.getLocalImageFolder(tbl)
                val utcDateFormat = context.resources.getString(R.string.jsonDateTimeFormatFromServer)

                // Computed once for the whole batch and compared with each setting's update time
                // below.
                val endOfDay = manager!!.getEndOfDayMillis()
                var jObject: JSONObject?
                var result: Array<String>
                var noOfParams: Int
                var i = 0
                while (i < sizeJSONArray) {
                    jObject = jsonArray.getJSONObject(i)
                    if (jObject != null) {
                        result = parseJsonFields(jObject, screenInfo)

                        // Default value when the field is blank.
                        if (result[4].trim().isEmpty()) result[4] = "-10"
                        // Field 14 holds the coordinates as comma-separated text; see parseLatLng.
                        val coords = parseLatLng(result[14])
                        val updatedTime = manager!!.parseDate(result[11], utcDateFormat, true)

                        // Get the stored row from local db.
                        var storedRow: Array<String?>? = null
                        // With modifyTime above 0 the stored row decides update versus insert;
                        // getRowById needs field 0 to be integer text, or the exception ends the
                        // batch.
                        if (modifyTime > 0L) {
                            storedRow = manager!!.database.getRowById(tbl, result[0].toInt())
                        }

                        // Delete old app setting attachment files and rows.
                        deleteAppSettingAttachments(result[0])
                        // Attachments were removed above for every outcome, and the continue
                        // statements below skip the final save, so a skipped or deleted setting
                        // ends with no attachment rows. The test is the same in both branches:
                        // field 5 equal to 1, an update time from 1 up to but not including
                        // endOfDay, or any text in field 15. Field 5 must be integer text, or the
                        // exception ends the batch.
                        if (storedRow == null) {
                            // Ignore deleted, expired and removed APP settings.
                            if (result[5].toInt() == 1 || (1L <= updatedTime && updatedTime < endOfDay)
                                || result[15].isNotEmpty()
                            ) {
                                i++
                                continue
                            }
                            // The 18 insert values follow result order for positions 0 to 7, then
                            // two file names built from fields 6 and 7 and keyed by the id, field
                            // 8, the two coordinates, dates from fields 9, 10, 11 and 12, and
                            // field 13 last.
                            noOfParams = 18
                            manager!!.database.insertAppSetting(Array(noOfParams) {
                                when (it) {
                                    0 -> result[0]
                                    1 -> result[1]
                                    2 -> result[2]
                                    3 -> result[3]
                                    4 -> result[4]
                                    5 -> result[5]
                                    6 -> result[6]
                                    7 -> result[7]
                                    8 -> manager!!.buildImageFileName(
                                        result[6],
                                        1,
                                        result[0]
                                    )
                                    9 -> manager!!.buildImageFileName(
                                        result[7],
                                        5,
                                        result[0]
                                    )
                                    10 -> result[8]
                                    11 -> coords[0]
                                    12 -> coords[1]
                                    13 -> manager!!.parseDate(
                                        result[9],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    14 -> manager!!.parseDate(
                                        result[10],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    15 -> updatedTime.toString()
                                    16 -> manager!!.parseDate(
                                        result[12],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    else -> result[13]
                                }
                            })
                        } else {
                            // Entries 1 and 2 of the stored row are file names in the table's
                            // folder; both are removed before the row is updated or deleted,
                            // whatever the server sent.
                            manager!!.deleteFile(folder + storedRow[1])
                            manager!!.deleteFile(folder + storedRow[2])

                            // Delete deleted, expired and removed APP settings.
                            if (result[5].toInt() == 1 || (1L <= updatedTime && updatedTime < endOfDay)
                                || result[15].isNotEmpty()
                            ) {
                                // Deleting by id removes the local copy of a setting that now
                                // meets the removal test.
                                manager!!.database.deleteById("tbl_app_setting", result[0].toInt())
                                i++
                                continue
                            }
                            // The 16 update values omit the id, passed separately as text, and
                            // field 9's date, so that date keeps the value written at insert.
                            // Other positions move down by one before that date and by two after
                            // it, compared with the insert array.
                            noOfParams = 16
                            manager!!.database.updateAppSetting(Array(noOfParams) { j ->
                                when (j) {
                                    0 -> result[1]
                                    1 -> result[2]
                                    2 -> result[3]
                                    3 -> result[4]
                                    4 -> result[5]
                                    5 -> result[6]
                                    6 -> result[7]
                                    7 -> manager!!.buildImageFileName(
                                        result[6],
                                        1,
                                        result[0]
                                    )
                                    8 -> manager!!.buildImageFileName(
                                        result[7],
                                        5,
                                        result[0]
                                    )
                                    9 -> result[8]
                                    10 -> coords[0]
                                    11 -> coords[1]
                                    12 -> manager!!.parseDate(
                                        result[10],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    13 -> updatedTime.toString()
                                    14 -> manager!!.parseDate(
                                        result[12],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    else -> result[13]
                                }
                            }, result[0])
                        }

                        // Save app setting attachments to local db.
                        saveAppSettingAttachments(result[attachParamIdx])
                    }
                    i++
                }
            } catch (e: Exception) {
                // Any exception, such as a field that is not a number, ends the remaining objects
                // in the batch; rows already written stay.
                e.printStackTrace()
            }
        }
    }

    /**
     * Splits coordinate text on every comma. Empty text gives the default pair 0.0, 0.0, and
     * 12.5,100.3 gives [12.5, 100.3]. Parts are not trimmed; text with no comma gives a single
     * element, so callers reading index 1 throw and their catch ends the batch.
     */
    fun parseLatLng(latLngStr: String): Array<String> {
        var latLng = arrayOf("0.0", "0.0")
        if (latLngStr.isNotEmpty()) {
            latLng = Regex(",").split(latLngStr).toTypedArray()
        }
        return latLng
    }

    /**
     * Same steps as saveAppSettingAttachments, but for tbl_contact_attach, keyed by the contact id
     * column and using the contact attachment header resource; the value order and file-name key
     * work as described there.
     */
    fun saveContactAttachments(attachmentsJSON: String) {
        val db = manager!!.database

        // Make sure the table exist.
        if (!db.tableExists("tbl_contact_attach")) {
            db.createContactAttachTable()
        }

        val paramList = context.resources.getStringArray(R.array.contactAttachJsonResultHeader)
        val attachmentList = parseJsonRows(attachmentsJSON, paramList) ?: return
        val noOfAttachments = attachmentList.size

        val utcDateFormat = context.resources.getString(R.string.jsonDateTimeFormatFromServer)
        var values: Array<String>
        for (i in 0 until noOfAttachments) {
            values = Array(11) { "" }
            values[0] = attachmentList[i][0]
            values[1] = attachmentList[i][1]
            values[2] = attachmentList[i][2]
            values[3] = attachmentList[i][3]
            values[4] = manager!!.buildImageFileName(
                attachmentList[i][3],
                4,
                attachmentList[i][0] + "_" + attachmentList[i][1] + "_" + attachmentList[i][5]
            )
            values[5] = attachmentList[i][4]
            values[6] = manager!!.buildImageFileName(
                attachmentList[i][4],
                2,
                attachmentList[i][0] + "_" + attachmentList[i][1] + "_" + attachmentList[i][5]
            )
            values[7] = attachmentList[i][8]
            values[8] = attachmentList[i][5]
            values[9] = manager!!.parseDate(attachmentList[i][6], utcDateFormat, true).toString()
            values[10] = manager!!.parseDate(attachmentList[i][7], utcDateFormat, true).toString()
            db.insertRow(
                "tbl_contact_attach",
                arrayOf(
                    "_id", db.contactId,
                    db.imgTxt, db.imgUrl, db.imgName, db.thumbnailUrl, db.thumbnailName,
                    db.videoLinks, db.priorityColumn,
                    db.createdTime, db.updatedTime
                ),
                values
            )
        }
    }

    /**
     * Counterpart of deleteAppSettingAttachments for contacts: files are removed from the contact
     * id's subfolder of the tbl_contact_attach image folder, and rows by _id. A missing table or a
     * null read returns without change.
     */
    fun deleteContactAttachments(contactId: String) {
        val db = manager!!.database

        // Make sure the table exist.
        if (!db.tableExists("tbl_contact_attach")) {
            return
        }

        // Delete the old attachment files and rows.
        val oldAttachments = db.readStringRows(
            db.getDatabase().rawQuery(
                "select * from tbl_contact_attach where " +
                        db.contactId + " = ?",
                arrayOf(contactId)
            ),
            arrayOf("_id", db.imgName, db.thumbnailName)
        ) ?: return
        val folder = manager!!.getLocalImageFolder("tbl_contact_attach") + contactId + "/"
        for (oldAttachment in oldAttachments) {
            if (oldAttachment != null) {
                if (!oldAttachment[1].isNullOrEmpty()) {
                    manager!!.deleteFile(folder + oldAttachment[1])
                }
                if (!oldAttachment[2].isNullOrEmpty()) {
                    manager!!.deleteFile(folder + oldAttachment[2])
                }
                db.deleteById("tbl_contact_attach", oldAttachment[0]!!.toInt())
            }
        }
    }

    /**
     * Mirrors a JSON array of contacts into tbl_contact the way saveAppSettings handles settings,
     * with a simpler removal test: field 3 equal to 1 or any text in field 4. As there, modifyTime
     * 0 or less handles every contact as new, and attachments are removed for every contact but
     * saved again only for inserted or updated ones.
     */
    private fun saveContacts(jsonArrStr: String, modifyTime: Long) {
        ensureManager()
        if (getJsonType(jsonArrStr) == TYPE_ARRAY) {
            try {
                val jsonArray = JSONArray(jsonArrStr.trim { it <= ' ' })
                val sizeJSONArray = jsonArray.length()

                // Save contact info to local db.
                val screenInfo = context.resources.getStringArray(R.array.contactJsonResultHeader)
                val attachParamIdx = screenInfo.size - 1
                val tbl = "tbl_contact"
                val folder = manager!!.getLocalImageFolder(tbl)
                val utcDateFormat = context.resources.getString(R.string.jsonDateTimeFormatFromServer)
                var jObject: JSONObject?
                var result: Array<String>
                var noOfParams: Int
                var i = 0
                while (i < sizeJSONArray) {
                    jObject = jsonArray.getJSONObject(i)
                    if (jObject != null) {
                        result = parseJsonFields(jObject, screenInfo)
                        // Coordinates come from field 10 here.
                        val coords = parseLatLng(result[10])

                        // Get the stored row from local db.
                        var storedRow: Array<String?>? = null
                        if (modifyTime > 0L) {
                            storedRow = manager!!.database.getRowById(tbl, result[0].toInt())
                        }

                        // Delete old contact attachment files and rows.
                        deleteContactAttachments(result[0])
                        if (storedRow == null) {
                            // Ignore unverified and deleted contact.
                            if (result[3].toInt() == 1 || result[4].isNotEmpty()) {
                                i++
                                continue
                            }
                            // Position 4 takes field 11, not field 4, which only serves the
                            // removal test. Positions 7 and 8 are file names built from fields 5
                            // and 6 and keyed by the id, and the last two are dates from fields 8
                            // and 9.
                            noOfParams = 14
                            manager!!.database.insertContact(Array(noOfParams) {
                                when (it) {
                                    0 -> result[0]
                                    1 -> result[1]
                                    2 -> result[2]
                                    3 -> result[3]
                                    4 -> result[11]
                                    5 -> result[5]
                                    6 -> result[6]
                                    7 -> manager!!.buildImageFileName(
                                        result[5],
                                        1,
                                        result[0]
                                    )
                                    8 -> manager!!.buildImageFileName(
                                        result[6],
                                        5,
                                        result[0]
                                    )
                                    9 -> result[7]
                                    10 -> coords[0]
                                    11 -> coords[1]
                                    12 -> manager!!.parseDate(
                                        result[8],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    else -> manager!!.parseDate(
                                        result[9],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                }
                            })
                        } else {
                            // Delete contact images of the local row.
                            manager!!.deleteFile(folder + storedRow[1])
                            manager!!.deleteFile(folder + storedRow[2])

                            // Delete unverified and deleted contact.
                            if (result[3].toInt() == 1 || result[4].isNotEmpty()) {
                                manager!!.database.deleteById("tbl_contact", result[0].toInt())
                                i++
                                continue
                            }
                            // The 13 update values are the insert values without the id, which is
                            // passed as an integer here, while updateAppSetting takes it as text.
                            noOfParams = 13
                            manager!!.database.updateContact(Array(noOfParams) { j ->
                                when (j) {
                                    0 -> result[1]
                                    1 -> result[2]
                                    2 -> result[3]
                                    3 -> result[11]
                                    4 -> result[5]
                                    5 -> result[6]
                                    6 -> manager!!.buildImageFileName(
                                        result[5],
                                        1,
                                        result[0]
                                    )
                                    7 -> manager!!.buildImageFileName(
                                        result[6],
                                        5,
                                        result[0]
                                    )
                                    8 -> result[7]
                                    9 -> coords[0]
                                    10 -> coords[1]
                                    11 -> manager!!.parseDate(
                                        result[8],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                    else -> manager!!.parseDate(
                                        result[9],
                                        utcDateFormat,
                                        true
                                    ).toString()
                                }
                            }, result[0].toInt())
                        }

                        // Save contact attachments to local db.
                        saveContactAttachments(result[attachParamIdx])
                    }
                    i++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Stores one company object in tbl_company. The second-to-last field is a settings object and
     * the last an about object; each is parsed only when its text is a JSON object, otherwise its
     * two values stay empty. An existing row is updated only when its stored modify time differs
     * from the server's, and a new row is inserted otherwise. Any failure is printed and stops the
     * rest of the save.
     */
    fun saveCompany(jsonObjStr: String) {
        ensureManager()
        try {
            var jsonObject = JSONObject(jsonObjStr.trim { it <= ' ' })
            val screenInfo = context.resources.getStringArray(R.array.companyJsonResultHeader)

            // Save company info to local db.
            val result = parseJsonFields(jsonObject, screenInfo)
            val folder = manager!!.getLocalImageFolder("tbl_company")
            val utcDateFormat = context.resources.getString(R.string.jsonDateTimeFormatFromServer)
            var company = arrayOf("", "")
            // Fields are read by position, so companyJsonResultHeader must keep the settings name
            // second-to-last and the about name last.
            val setting = result[result.size - 2]
            if (getJsonType(setting) == TYPE_OBJECT) {
                jsonObject = JSONObject(setting)
                val settingInfo =
                    context.resources.getStringArray(R.array.companySettingJsonResultHeader)

                // Company settings.
                val settingResult = parseJsonFields(jsonObject, settingInfo)
                // Settings fields 4 and 5 become the two image sources stored below and used to
                // build the two file names.
                company = arrayOf(settingResult[4], settingResult[5])
                // The whole settings object is also handed to the manager, whether or not the
                // company row changes later.
                manager!!.saveCompanySettings(jsonObject)
            }

            var about = arrayOf("", "")
            val aboutJson = result[result.size - 1]
            if (getJsonType(aboutJson) == TYPE_OBJECT) {
                jsonObject = JSONObject(aboutJson)
                val companyInfo =
                    context.resources.getStringArray(R.array.companyAboutJsonResultHeader)

                // Company info (About us).
                about = parseJsonFields(jsonObject, companyInfo)
            }
            // Field 0 must be integer text; otherwise the catch ends the save here, after the
            // settings were passed on but before any row is written.
            val existedCompany = manager!!.database.getRowById("tbl_company", result[0].toInt())
            val modifyDate = manager!!.parseDate(result[4], utcDateFormat, true)
            val entryDate = manager!!.parseDate(result[3], utcDateFormat, true)
            // When the entry time is before the end of today, the value 0 is stored under
            // spfIsNeedNetworkListener in the appListenerSpfFileName file, encrypted with the
            // R.string.vPswd text. This runs before the insert or update and whether or not a row
            // changes.
            if (entryDate < manager!!.getEndOfDayMillis()) {
                manager!!.putEncryptedPref(
                    context.resources.getString(R.string.appListenerSpfFileName),
                    context.resources.getString(R.string.spfIsNeedNetworkListener),
                    0.toString(),
                    context.resources.getString(R.string.vPswd)
                )
            }

            // Entry 3 of the stored row is its modify time as numeric text; an equal time means
            // nothing is written. Entries 1 and 2 are the file names removed below.
            if (existedCompany != null) {
                // The company already exists in local db; update it only when the modify date differs.
                if (!modifyDate.equals(existedCompany[3]!!.toLong())) {
                    // Delete the old logo files.
                    if (!existedCompany[1].isNullOrEmpty()) {
                        manager!!.deleteFile(folder + existedCompany[1])
                    }
                    if (!existedCompany[2].isNullOrEmpty()) {
                        manager!!.deleteFile(folder + existedCompany[2])
                    }
                    manager!!.database.updateCompany(
                        arrayOf(
                            result[1],
                            about[0],
                            about[1],
                            company[0],
                            company[1],
                            manager!!.buildImageFileName(
                                company[0],
                                1,
                                result[0]
                            ),
                            manager!!.buildImageFileName(
                                company[1],
                                5,
                                result[0]
                            ),
                            manager!!.parseDate(result[2], utcDateFormat, true).toString(),
                            entryDate.toString(),
                            modifyDate.toString()
                        ), result[0].toInt()
                    )
                }
            } else {
                // A new row carries the id first and otherwise the same values as the update,
                // which receives the id separately.
                manager!!.database.insertCompany(
                    arrayOf(
                        result[0],
                        result[1],
                        about[0],
                        about[1],
                        company[0],
                        company[1],
                        manager!!.buildImageFileName(
                            company[0],
                            1,
                            result[0]
                        ),
                        manager!!.buildImageFileName(
                            company[1],
                            5,
                            result[0]
                        ),
                        manager!!.parseDate(result[2], utcDateFormat, true).toString(),
                        entryDate.toString(),
                        modifyDate.toString()
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Gets a fresh token by posting the company info to the authenticate path of appAddress, with
     * the current token sent too, and saves it with its expiry. A null response returns with no
     * change. The token field is set before the expiry is read, so a response without the expiry
     * key changes the field but saves nothing.
     */
    fun refreshToken(appAddress: String) {
        val url = appAddress + context.resources.getString(R.string.urlPropertyAuthenticate)
        try {
            val jObject = JSONObject(manager!!.getCompanyInfo(context, false))
            val response = httpClient.post(url, jObject.toString(), token) ?: return
            val responseStr = response.body.trim { it <= ' ' }
            val tokenObject = JSONObject(responseStr)
            token = tokenObject.getString(context.resources.getString(R.string.respParam_token))
            val exp = tokenObject.getString(context.resources.getString(R.string.respParam_expire))

            // Save token and its expiry time.
            manager!!.saveLoginToken(context, token, exp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests one page of table data, saves it, and calls itself for the next page while the
     * server reports more; the table is created first if missing. A modifyTime above 0 is sent in
     * the server's date format with date type 1; 0 or less sends the default date with type 0.
     * Each page runs in a deeper nested call, so the stack grows with the page count.
     */
    fun fetchPagedData(
        appAddress: String, pageNo: Int, table: String?,
        companyId: String, modifyTime: Long
    ) {
        ensureManager()
        createTableIfMissing(table)

        // The first two screen size values go as the second and third request values.
        val screenSize = manager!!.getScreenSize()
        val jsonParamAttachments =
            context.resources.getString(R.string.jsonParam_attachments) + "|tags"
        val jsonValDataOrderBy = context.resources.getString(R.string.urlParam_orderUpdateTimeAscendingValue)
        val jsonParamDateData =
            if (modifyTime > 0) {
                manager!!.formatDate(
                    context.resources.getString(R.string.jsonDateTimeFormatFromServer),
                    modifyTime,
                    true
                )
            } else {
                context.resources.getString(R.string.urlParam_defaultDateValue)
            }
        val jsonParamDateType = if (modifyTime > 0) "1" else "0"

        // Send params request.
        val paramsList: Array<Array<String>> = arrayOf(
            context.resources.getStringArray(R.array.requestParam),
            arrayOf(
                companyId, screenSize[0].toString(), screenSize[1].toString(),
                "1", jsonValDataOrderBy,
                jsonParamDateData, jsonParamAttachments,
                jsonParamDateType, "1"
            )
        )

        // Request values pair by index with the names in R.array.requestParam; slot 3 is the page
        // and stays 1 for pageNo 0 or less. The arrays are built anew in each call, so this change
        // does not carry over to other pages.
        if (pageNo > 0) paramsList[1][3] = pageNo.toString()
        // No response ends the whole paging chain without saving.
        val response = httpClient.get(appAddress, token, paramsList[0], paramsList[1]) ?: return
        val result = httpClient.readBody(response)
        // A 404 answer is skipped, whatever its body. A bare JSON
        // array is saved as a single page with no paging.
        if (result != null && response.statusLine.statusCode != 404) {
            if (getJsonType(result) == TYPE_ARRAY) {
                saveTableData(result.trim { it <= ' ' }, modifyTime, table)
            } else {
                try {
                    val jsonObject = JSONObject(result.trim { it <= ' ' })
                    // Slot 0 of jObjectKeys is read as the data, slot 1 as the current page and
                    // slot 2 as the page count. Absent keys stay ""; a blank page value then
                    // throws in toInt after the data was saved, and the catch prints it.
                    val jObjectInfo = context.resources.getStringArray(R.array.jObjectKeys)
                    val noOfKeys = jObjectInfo.size
                    val paramsResultList = Array(noOfKeys) { "" }
                    for (i in 0 until noOfKeys) {
                        if (jsonObject.has(jObjectInfo[i])) {
                            paramsResultList[i] = jsonObject.getString(jObjectInfo[i])
                        }
                    }
                    saveTableData(paramsResultList[0], modifyTime, table)

                    // If more data, repeat the process.
                    val pageNumber = paramsResultList[1].toInt()
                    // Another page is fetched only when the current page is below the count: page
                    // 2 of 5 fetches page 3, while page 5 of 5 and page 6 of 5 both stop.
                    if (pageNumber != paramsResultList[2].toInt() && pageNumber + 1 <= paramsResultList[2].toInt()) {
                        fetchPagedData(
                            appAddress,
                            pageNumber + 1,
                            table,
                            companyId,
                            modifyTime
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Routes by table name; company data ignores modifyTime, and any other name, null included,
     * saves nothing.
     */
    fun saveTableData(responseStr: String, modifyTime: Long, table: String?) {
        when (table) {
            "tbl_company" -> saveCompany(responseStr)
            "tbl_app_setting" -> saveAppSettings(responseStr, modifyTime)
            "tbl_contact" -> saveContacts(responseStr, modifyTime)
        }
    }

    /**
     * Tries the stored username and password first when entry 2 of customerRow passes
     * isStoredPhone and credentials exist, sending a null entry as empty text. A non-empty token
     * afterwards ends the call; otherwise refreshToken runs. The token is not cleared first, so a
     * non-empty token set before this call also ends it after a failed login.
     */
    fun authenticate(
        appAddress: String,
        credential: Array<String?>?,
        customerRow: Array<String>
    ) {
        if (manager!!.isStoredPhone(customerRow[2]) && credential != null) {
            loginWithCredentials(
                appAddress,
                credential[0] ?: "",
                credential[1] ?: ""
            )
            if (token.isNotEmpty()) return
        }

        refreshToken(appAddress)
    }

    /**
     * Forgets the API token, in memory and stored with its expiry, so the next sync authenticates
     * afresh.
     */
    fun clear() {
        ensureManager()
        token = ""
        manager!!.getPrefs(context.resources.getString(R.string.apiLoginSpfFileName)).edit()
            .remove(context.resources.getString(R.string.spfApiToken))
            .remove(context.resources.getString(R.string.spfExpTime))
            .apply()
    }

    /**
     * Makes sure a token is ready; it downloads no table data. When the stored expiry is absent,
     * decrypts to null or has passed, a stored customer leads to authenticate and no customer to
     * refreshToken. While the expiry lies ahead, a non-empty stored token is used as it is, else
     * the same choice is made. An expiry that is not a number throws to the caller, as this method
     * has no catch.
     */
    fun sync() {
        ensureManager()
        val credential = manager!!.loadCustomerCredentials(context)
        val customerRow = manager!!.database.getLatestCustomer()

        // If the stored login token is expired or empty, reload it from the server.
        val appInfo = context.resources.getString(R.string.apiLoginSpfFileName)
        val exp = context.resources.getString(R.string.spfExpTime)

        val spf = manager!!.getPrefs(appInfo)
        val getExp = spf.getString(exp, null)
        val expTime = if (getExp != null) {
            manager!!.cryptor.decrypt(manager!!.secretKey, getExp)
        } else {
            null
        }
        if (expTime == null || System.currentTimeMillis() > expTime.toLong()) {
            // Every column of the customer row must be non-null, since each is unwrapped with !!
            // before authenticate.
            if (customerRow != null) {
                authenticate(
                    manager!!.appLink,
                    credential,
                    customerRow.map { it!! }.toTypedArray()
                )
                return
            }
        } else {
            // Get api login token from local.
            val expToken = context.resources.getString(R.string.spfApiToken)
            val getToken = manager!!.getPrefs(appInfo).getString(expToken, null)
            val tempToken = if (getToken != null) {
                manager!!.cryptor.decrypt(manager!!.secretKey, getToken)
            } else {
                null
            }
            token = tempToken ?: ""
            if (token.isNotEmpty()) return
            if (customerRow != null) {
                authenticate(
                    manager!!.appLink,
                    credential,
                    customerRow.map { it!! }.toTypedArray()
                )
                return
            }
        }
        refreshToken(manager!!.appLink)
    }

    /**
     * Logs in with a username and password: the company info built with true gets the username,
     * password and the resource company id added and is posted to the authenticate path. Once a
     * response arrives its status code is stored encrypted; only a 200 replaces the token, which
     * is saved with an empty expiry. A null response throws at !! and, like other failures, is
     * printed by the catch.
     */
    fun loginWithCredentials(baseHostURL: String, userName: String?, pswd: String) {
        ensureManager()
        val url = baseHostURL + context.resources.getString(R.string.urlPropertyAuthenticate)
        try {
            val jObject = JSONObject(manager!!.getCompanyInfo(context, true))
            jObject.put(context.resources.getString(R.string.urlParam_username), userName)
            jObject.put(context.resources.getString(R.string.urlParam_password), pswd)
            jObject.put(context.resources.getString(R.string.urlParam_companyID), companyId)
            val response = httpClient.post(url, jObject.toString(), token)!!
            val returnCode = response.statusCode
            // Save the HTTP response code.
            manager!!.putEncryptedPref(
                context.resources.getString(R.string.appInfoSpfFileName),
                context.resources.getString(R.string.spfApiTokenCode),
                returnCode.toString(),
                manager!!.secretKey
            )
            if (returnCode != 200) {
                return
            }
            val responseStr = response.body.trim { it <= ' ' }
            token = JSONObject(responseStr).getString(context.resources.getString(R.string.respParam_token))
            manager!!.saveLoginToken(context, token, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts a JSON body to the endpoint under manager.appLink with the current token and returns
     * the response, or null when none came back. A non-200 response is returned untouched. For a
     * 200, a body holding the OTP reset token key replaces and saves the token with an empty
     * expiry. The body is parsed before the code is checked, so one that is not a JSON object
     * skips the token step and the response is still returned.
     */
    fun postRequest(urlEndPoint: String, jsonObject: JSONObject): ApiResponse? {
        ensureManager()
        val appLink = manager!!.appLink
        val response = httpClient.post(appLink + urlEndPoint, jsonObject.toString(), token) ?: return null
        try {
            val returnCode = response.statusCode
            val tokenObject = JSONObject(response.body.trim { it <= ' ' })
            if (returnCode != 200) {
                return response
            }

            // Keep the OTP reset token when the server sends one.
            if (tokenObject.has(context.resources.getString(R.string.respParam_otpReset_token))) {
                token = tokenObject.getString(context.resources.getString(R.string.respParam_otpReset_token))
                manager!!.saveLoginToken(context, token, "")
            }
            return response
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return response
    }

    /**
     * Classifies text by the first JSON value in it, after leading whitespace: {"a":1} gives
     * TYPE_OBJECT, [1] gives TYPE_ARRAY, and abc gives 0, as it reads as a plain string. Empty or
     * malformed text also gives 0. Only the first value is read, so [1] followed by other text
     * still gives TYPE_ARRAY.
     */
    fun getJsonType(jsonStr: String?): Int {
        var jsonType = 0
        var value: Any? = null
        try {
            value = JSONTokener(jsonStr).nextValue()
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            return 0
        }
        if (value is JSONObject) {
            jsonType = TYPE_OBJECT
        } else if (value is JSONArray) {
            jsonType = TYPE_ARRAY
        }
        return jsonType
    }

    @JvmField var isSyncing = false

    /**
     * The HTTP client.
     */
    @JvmField val httpClient = HttpClient(context)

    /**
     * The company ID from the app resources.
     */
    @JvmField val companyId = context.resources.getString(R.string.companyID)

    /**
     * The API access token.
     */
    @JvmField var token = ""
    /**
     * Codes returned by getJsonType; any other text maps to 0, which parseJsonFields treats as
     * plain text when it strips a whole null value.
     */
    @JvmField val TYPE_OBJECT = 1
    val TYPE_ARRAY = 2
    val STATUS_INVALID = 3
    val STATUS_VALID = 4
    /**
     * Parses a JSON array of objects into one field array per object, using parseJsonFields with
     * the given header names. Returns null for an empty array or text that does not parse. If an
     * element fails midway, rows already parsed are kept and the later rows stay empty arrays.
     */
    fun parseJsonRows(jsonArrText: String, headers: Array<String>): Array<Array<String>>? {
        var results: Array<Array<String>>? = null
        try {
            val jsonArray = JSONArray(jsonArrText.trim { it <= ' ' })
            val rows = jsonArray.length()
            if (rows < 1) {
                return null
            }
            results = Array(rows) { arrayOf<String>() }
            for (i in 0 until rows) {
                val jObject = jsonArray.getJSONObject(i)
                if (jObject != null) results[i] = parseJsonFields(jObject, headers)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return results
    }
}
