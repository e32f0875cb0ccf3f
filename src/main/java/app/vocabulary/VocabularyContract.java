/*
 * Defines the names used to reach a content provider holding labels and phrases: the authority, a
 * MIME type pair for each table, column and table names, and a selection on _id. Labels and
 * Phrases inherit _ID and _COUNT from BaseColumns, and each constructor throws RuntimeException.
 */
package app.vocabulary;

import android.net.Uri;
import android.provider.BaseColumns;

public final class VocabularyContract {

    public VocabularyContract() {
        throw new RuntimeException("stub");
    }

    public static final class Labels implements BaseColumns {

        public static final Uri contentUri = null;

        /**
         * Following Android's vnd.android.cursor convention, the dir form types a cursor of many
         * label rows and the item form types a single row.
         */
        public static final String contentTypeDir = "vnd.android.cursor.dir/com.dalvefen.speechrecognitionservice.SpeechRecognitionVocabulary.labels";

        public static final String contentTypeItem = "vnd.android.cursor.item/com.dalvefen.speechrecognitionservice.SpeechRecognitionVocabulary.labels";

        public Labels() {
            throw new RuntimeException("stub");
        }
    }

    public static final class Phrases implements BaseColumns {

        public static final Uri contentUri = null;

        public static final String contentTypeDir = "vnd.android.cursor.dir/com.dalvefen.speechrecognitionservice.SpeechRecognitionVocabulary.phrases";
        public static final String contentTypeItem = "vnd.android.cursor.item/com.dalvefen.speechrecognitionservice.SpeechRecognitionVocabulary.phrases";

        public Phrases() {
            throw new RuntimeException("stub");
        }
    }

    public interface Columns extends BaseColumns {

        /**
         * Column names and the two table names, labelsTable and phrasesTable, sit together in this
         * one interface, which also inherits _ID.
         */
        String activityColumn = "activity";

        String errorColumn = "error";

        String intentsColumn = "intents";

        String labelIdColumn = "labelId";

        String labelsTable = "labels";

        String paramsColumn = "params";

        String phraseIdColumn = "phraseId";

        String phrasesTable = "phrases";
    }

    public static final String authority = "com.dalvefen.speechrecognitionservice.SpeechRecognitionVocabulary";

    public static final Uri contentUri = null;

    /**
     * The row id goes in selectionArgs to fill the ? placeholder; _id is the same column name as
     * BaseColumns._ID.
     */
    public static final String idSelection = "_id = ? ";
}
