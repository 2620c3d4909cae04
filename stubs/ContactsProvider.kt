// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric does
// not have. It keeps contacts (display_name) and their phone numbers (contact_id, data1) in SQLite;
// rows get in through insert on .../contacts and .../data/phones. A query on a URI that ends in an id
// (a picked contact or phone row) answers that row; one on .../data/phones answers the selection given.
// Rows carry _id, display_name, has_phone_number, and phone rows also contact_id and data1 (the number).
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class ContactsProvider : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)")
            execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)")
            execSQL("CREATE VIEW contact_rows AS SELECT _id, display_name, " +
                "EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) AS has_phone_number FROM contacts")
            execSQL("CREATE VIEW phone_rows AS SELECT phones._id AS _id, contact_id, display_name, " +
                "1 AS has_phone_number, data1 FROM phones JOIN contacts ON contacts._id = contact_id")
        }
    }

    private fun isContacts(uri: Uri) = uri.pathSegments[0] == "contacts"

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val rows = if (isContacts(uri)) "contact_rows" else "phone_rows"
        val id = uri.lastPathSegment?.toLongOrNull()
            ?: return db.query(rows, projection, selection, selectionArgs, null, null, sortOrder)
        return db.query(rows, projection, "_id = ?", arrayOf(id.toString()), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(if (isContacts(uri)) "contacts" else "phones", null, values))

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
