/*
 * Reads and writes a question bank's structure in SQLite through one held connection: tags,
 * series, question groups, questions, propositions and the link tables between them. Insert
 * methods copy a model object's getters into ContentValues and insert one row; read methods run
 * raw SQL and build model objects from each cursor row through their cursor-taking constructors.
 * Transactions are driven by the caller: openTransaction, the inserts, setSuccessTransaction, then
 * closeTransaction, which rolls everything back if success was never marked. Series ids are stored
 * as text or as parsed integers depending on ApplicationInstance.isDxpMode(), and the series
 * lookup quotes or leaves the id bare to match. One lookup attaches a second database file as USER
 * for a join and detaches it before returning.
 */
package com.ixrivan.qevlar.SQLiteDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Proposition;
import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.Model.Structure.QuestionGroup;
import com.ixrivan.qevlar.Model.Structure.QuestionSeries;
import com.ixrivan.qevlar.Model.Structure.QuestionTag;
import com.ixrivan.qevlar.Model.Structure.Series;
import com.ixrivan.qevlar.Model.Structure.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructureRequest {
    private static final String TAG = "StructureRequest";

    /**
     * Connection used by every method; this class never opens or closes it, so its lifetime
     * belongs to whoever passed it in.
     */
    private final SQLiteDatabase db;

    public StructureRequest(SQLiteDatabase db)
    {
        this.db = db;
    }

    /**
     * SQLiteDatabase.insert returns -1 instead of throwing when a row is rejected; every insert
     * method here ignores that value, so a rejected row goes unnoticed.
     */
    public void insertTag(Tag tag)
    {

        ContentValues values = new ContentValues();
        values.put("id", tag.getId());
        values.put("parent_id", tag.getParentId());
        values.put("name", tag.getName());

        db.insert("TAG", null, values);

    }

    /**
     * Starts a transaction on the shared connection; each call must be matched by
     * closeTransaction, and inserts made in between are only kept if setSuccessTransaction runs
     * first.
     */
    public void openTransaction()
    {
        db.beginTransaction();
    }

    public void closeTransaction()
    {
        // Ends the transaction: it commits if setSuccessTransaction was called since
        // openTransaction, and otherwise rolls back every insert made in between.
        db.endTransaction();
    }


    /**
     * Call after the last insert and before closeTransaction; no further database work should be
     * done between this call and closeTransaction.
     */
    public void setSuccessTransaction()
    {
        db.setTransactionSuccessful();
    }

    public void insertSeries(Series series)
    {
        ContentValues values = new ContentValues();
        // In DXP mode the id is stored as text; otherwise it is parsed, so "42" is stored as the
        // integer 42 and a non-numeric id throws NumberFormatException before anything is
        // inserted.
        if (ApplicationInstance.isDxpMode())
            values.put("id", series.getId());
        else
            values.put("id", Integer.parseInt(series.getId()));
        values.put("notes", series.getNotes());
        values.put("images_count", series.getImagesCount());
        values.put("filename", series.getFilename());

        db.insert("SERIES", null, values);
    }

    public void insertQuestionGroup(QuestionGroup questionGroup)
    {

        ContentValues values = new ContentValues();
        values.put("id", questionGroup.getId());
        values.put("name", questionGroup.getName());
        values.put("statement", questionGroup.getStatement());
        values.put("question_group_order", questionGroup.getOrder());
        values.put("comment", questionGroup.getComment());
        // Boolean values are bound as 1 or 0 in SQLite.
        values.put("single_page", questionGroup.isSinglePage());
        values.put("blocking", questionGroup.isBlocking());
        // Groups always start as not deleted.
        values.put("deleted", false);

        db.insert("QUESTION_GROUP", null, values);

    }

    public void insertQuestion(Question question)
    {

        ContentValues values = new ContentValues();
        values.put("id", question.getId());
        values.put("question_group_id", question.getQuestionGroupId());
        values.put("type", question.getType());
        values.put("question_order", question.getQuestionOrder());
        values.put("name", question.getName());
        values.put("statement", question.getStatement());
        values.put("question", question.getQuestion());
        values.put("comment", question.getComment());
        values.put("weight", question.getWeight());
        // Questions start with deleted set to 0; generateSqlStringFilterTags keeps only rows with
        // QUESTION.DELETED=0, so a new question is visible to tag filtering.
        values.put("deleted", false);


        db.insert("QUESTION", null, values);

    }

    public void insertProposition(Proposition proposition)
    {
        ContentValues values = new ContentValues();
        values.put("id", proposition.getId());
        values.put("question_id", proposition.getQuestionId());
        values.put("proposition_order", proposition.getOrder());
        values.put("proposition", proposition.getProposition());
        values.put("weight", proposition.getWeight());
        values.put("comment", proposition.getComment());

        db.insert("PROPOSITION", null, values);
    }

    public void insertQuestionTag(QuestionTag questionTag)
    {
        ContentValues values = new ContentValues();
        values.put("tag_id", questionTag.getTagId());
        values.put("question_id", questionTag.getQuestionId());

        db.insert("QUESTION_TAG", null, values);
    }

    /**
     * Runs four passes, one for each tag set; each pass finds every question linked to no tag in
     * that set and links it to one fallback tag. Each fallback id is itself a member of its set,
     * so once a question has been linked it no longer matches the query, and a second run adds
     * nothing.
     */
    public void clearAndFixAllQuestionsTags()
    {
        // First set: tag 10763 plus every tag whose parent_id is 10688, both passed as bound
        // arguments; the GROUP BY inside NOT IN does not change which ids are in the set.
        try (Cursor c1 = db.rawQuery("select id from question where id not in (select question_id from question_tag where tag_id = ? or tag_id in (select id from tag where parent_id = ?) group by question_id)", new String[]{"10763", "10688"})) {
            if (c1 != null)
            {
                if (c1.moveToFirst()) {
                    do {
                        Log.d(TAG, "TAG MISSING IN 10688 FOR QUESTION : " + c1.getInt(c1.getColumnIndex("id")));
                        ContentValues values = new ContentValues();
                        // The question id is read from the cursor row and paired with the fallback
                        // tag as a new QUESTION_TAG link row.
                        values.put("question_id", c1.getInt(c1.getColumnIndex("id")));
                        values.put("tag_id", 10763);
                        db.insert("QUESTION_TAG", null, values);
                    } while (c1.moveToNext());
                }
            }
        }

        // Second set is the literal list of eleven ids; questions linked to none of them are given
        // 10762.
        try (Cursor c1 = db.rawQuery("select id from question where id not in (select question_id from question_tag where tag_id in (10700,10701,10702,10703,10704,10705,10706,10707,10762,11363,11364) group by question_id)", null)) {
            if (c1 != null)
            {
                if (c1.moveToFirst()) {
                    do {
                        Log.d(TAG, "TAG MISSING IN 10699 FOR QUESTION : " + c1.getInt(c1.getColumnIndex("id")));
                        ContentValues values = new ContentValues();
                        values.put("question_id", c1.getInt(c1.getColumnIndex("id")));
                        values.put("tag_id", 10762);
                        db.insert("QUESTION_TAG", null, values);
                    } while (c1.moveToNext());
                }
            }
        }

        // Third set holds four ids; unmatched questions are given 10760.
        try (Cursor c1 = db.rawQuery("select id from question where id not in (select question_id from question_tag where tag_id in (10725,10726,10728,10760) group by question_id)", null)) {
            if (c1 != null)
            {
                if (c1.moveToFirst()) {
                    do {
                        Log.d(TAG, "TAG MISSING IN 10727 FOR QUESTION : " + c1.getInt(c1.getColumnIndex("id")));
                        ContentValues values = new ContentValues();
                        values.put("question_id", c1.getInt(c1.getColumnIndex("id")));
                        values.put("tag_id", 10760);
                        db.insert("QUESTION_TAG", null, values);
                    } while (c1.moveToNext());
                }
            }
        }

        // Fourth set holds thirteen ids; unmatched questions are given 10761.
        try (Cursor c1 = db.rawQuery("select id from question where id not in (select question_id from question_tag where tag_id in (10730,10731,10732,10733,10734,10735,10736,10737,10738,10739,10740,10741,10761) group by question_id)", null)) {
            if (c1 != null)
            {
                if (c1.moveToFirst()) {
                    do {
                        Log.d(TAG, "TAG MISSING IN 10729 FOR QUESTION : " + c1.getInt(c1.getColumnIndex("id")));
                        ContentValues values = new ContentValues();
                        values.put("question_id", c1.getInt(c1.getColumnIndex("id")));
                        values.put("tag_id", 10761);
                        db.insert("QUESTION_TAG", null, values);
                    } while (c1.moveToNext());
                }
            }
        }
    }

    public void insertQuestionSeries(QuestionSeries questionSeries)
    {
        ContentValues values = new ContentValues();

        // Uses the same mode switch as insertSeries, so series_id has the same type as the
        // SERIES.id it points to.
        if (ApplicationInstance.isDxpMode())
            values.put("series_id", questionSeries.getSeriesId());
        else
            values.put("series_id", Integer.parseInt(questionSeries.getSeriesId()));
        values.put("question_id", questionSeries.getQuestionId());
        db.insert("QUESTION_SERIES", null, values);
    }

    /**
     * Returns every QUESTION_GROUP row in the order SQLite returns it; nothing is filtered by
     * question.
     */
    public ArrayList<QuestionGroup> getListQuestionGroupsFromQuestion()
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION_GROUP", null)) {
            ArrayList<QuestionGroup> listQuestionGroups = new ArrayList<>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestionGroups.add(new QuestionGroup(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestionGroups;
        }
    }

    /**
     * Attaches the user database found at ApplicationInstance.getSqlUser().getPath() as USER,
     * keeps the questions in the id list that belong to the given session, and returns each of
     * their groups once. Each group is then loaded with its own getQuestionGroupFromId query; if
     * that finds no row, the list gets a null entry.
     */
    public ArrayList<QuestionGroup> getListQuestionGroupsFromQuestionIds(ArrayList<Integer> questionsIds, int sessionId)
    {
        attachContentDatabase(ApplicationInstance.getSqlUser().getPath());

        boolean isFirst = true;
        // For ids [3, 7] this builds " in (3,7)"; an empty list gives " in ()", which SQLite
        // accepts and which matches no row.
        StringBuilder  inClause = new StringBuilder(" in (");
        for (int id : questionsIds) {
            if (isFirst) {
                isFirst = false;
                inClause.append(id);
            } else {
                inClause.append(",").append(id);
            }
        }
        inClause.append(")");

        // GROUP BY collapses the rows to one per group, and ORDER BY then sorts on a
        // QUESTION_ORDER taken from one of that group's session rows.
        try (Cursor c = db.rawQuery("SELECT QUEST.QUESTION_GROUP_ID FROM QUESTION AS QUEST " +
                "INNER JOIN USER.SESSION_QUESTION ON QUEST.ID = USER.SESSION_QUESTION.QUESTION_ID " +
                "WHERE QUEST.ID" + inClause + " AND USER.SESSION_QUESTION.SESSION_ID = " + sessionId + " GROUP BY QUEST.QUESTION_GROUP_ID ORDER BY USER.SESSION_QUESTION.QUESTION_ORDER ASC", null)) {

            ArrayList<QuestionGroup> listQuestionGroups = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestionGroups.add(getQuestionGroupFromId(c.getInt(c.getColumnIndex("question_group_id"))));
                    } while (c.moveToNext());
                }
            }
            // The alias must be released, because attachContentDatabase always uses the name USER
            // and SQLite refuses to attach a second database under a name already in use.
            db.execSQL("DETACH DATABASE 'USER'");
            return listQuestionGroups;
        }
    }

    /**
     * Returns the first matching row, or null when the id does not exist.
     */
    public QuestionGroup getQuestionGroupFromId(int questionGroupId)
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION_GROUP WHERE ID = " + questionGroupId, null)) {
            if (c != null) {
                if (c.moveToFirst()) {
                    return new QuestionGroup(c);
                }
            }
        }
        return null;
    }

    /**
     * Returns every series link row for the question, in no declared order; the list is empty if
     * there are none.
     */
    public ArrayList<QuestionSeries> getQuestionSeriesFromQuestionId(int questionId)
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION_SERIES WHERE QUESTION_ID = " + questionId, null)) {
            ArrayList<QuestionSeries> listQuestionSeries = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestionSeries.add(new QuestionSeries(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestionSeries;
        }
    }

    public Series getSeriesFromSeriesId(String mySeriesId)
    {
        String req;
        // In DXP mode the id is wrapped in double quotes; SQLite reads that as a text literal as
        // long as no column has the same name. Otherwise the id is inserted bare and compared as a
        // number, which matches how insertSeries stored it.
        if (ApplicationInstance.isDxpMode())
            req = "SELECT * FROM SERIES WHERE ID = \"" + mySeriesId + "\"";
        else
            req = "SELECT * FROM SERIES WHERE ID = " + mySeriesId;
        try (Cursor c = db.rawQuery(req, null)) {
            if (c != null) {
                if (c.moveToFirst()) {
                    return new Series(c);
                }
            }
        }
        return null;
    }

    /**
     * The inner join leaves out questions whose group row is missing; there is no ORDER BY, so the
     * order is whatever SQLite returns.
     */
    public ArrayList<Question> getQuestionsFromGroupId(int groupId)
    {
        try (Cursor c = db.rawQuery("SELECT QUESTION.* FROM QUESTION INNER JOIN QUESTION_GROUP ON QUESTION.QUESTION_GROUP_ID = QUESTION_GROUP.ID WHERE QUESTION_GROUP_ID = " + groupId, null)) {
            ArrayList<Question> listQuestions = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestions.add(new Question(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestions;
        }
    }

    public ArrayList<Question> getQuestionsFromGroupIdDesc(int groupId)
    {
        // Same query as getQuestionsFromGroupId, but sorted by QUESTION_ORDER from highest to
        // lowest.
        try (Cursor c = db.rawQuery("SELECT QUESTION.* FROM QUESTION INNER JOIN QUESTION_GROUP ON QUESTION.QUESTION_GROUP_ID = QUESTION_GROUP.ID WHERE QUESTION_GROUP_ID = " + groupId + " ORDER BY QUESTION_ORDER DESC", null)) {

            ArrayList<Question> listQuestions = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestions.add(new Question(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestions;
        }
    }

    /**
     * Loads every question, deleted ones included.
     */
    public ArrayList<Question> getListQuestions()
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION", null)) {
            ArrayList<Question> listQuestions = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestions.add(new Question(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestions;
        }
    }


    /**
     * Reads only the id and group id of every question, and deleted questions are not filtered
     * out, unlike getListQuestionGroupIdsFromTags.
     */
    public ArrayList<QuestionWithGroup> getListQuestionsWithGroup()
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION", null)) {
            ArrayList<QuestionWithGroup> listQuestionsWithGroup = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestionsWithGroup.add(new QuestionWithGroup(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("question_group_id"))));
                    } while (c.moveToNext());
                }
            }
            return listQuestionsWithGroup;
        }
    }

    /**
     * Runs the query built by generateSqlStringFilterTags, logs its SQL text, and returns the
     * (question, group) pair from each row.
     */
    public ArrayList<QuestionWithGroup> getListQuestionGroupIdsFromTags(ArrayList<Tag> tags)
    {
        String req = generateSqlStringFilterTags(tags);
        Log.d(TAG, req);

        try (Cursor c = db.rawQuery(req, null)) {
            ArrayList<QuestionWithGroup> listQuestionsWithGroup= new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestionsWithGroup.add(new QuestionWithGroup(c.getInt(c.getColumnIndex("id")), c.getInt(c.getColumnIndex("question_group_id"))));
                    } while (c.moveToNext());
                }
            }
            return listQuestionsWithGroup;
        }
    }

    /**
     * Non-static inner class, so creating one needs a StructureRequest instance. Equality and
     * hashing use both ids, which lets instances be compared or deduplicated in sets.
     */
    public class QuestionWithGroup {
        public final int questionId;
        public final int groupId;

        public QuestionWithGroup(int questionId, int groupId) {
            this.questionId = questionId;
            this.groupId = groupId;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o instanceof QuestionWithGroup) {
                QuestionWithGroup qwg = (QuestionWithGroup) o;
                return (qwg.groupId == this.groupId) && (qwg.questionId == this.questionId);
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            // For question 5 in group 2 this gives 31 * 5 + 2 = 157; objects that are equal always
            // get the same hash.
            return 31 * questionId + groupId;
        }
    }

    /**
     * Tags whose parent id is 0 are treated as roots. For each root, its selected child tags
     * become one join, so a question must carry at least one selected child under every root that
     * has selected children: OR within a root, AND across roots. A root with no selected children
     * adds no condition, and a child whose root is not in the list is ignored. With root 1,
     * children 11 and 12, and a childless root 2, only one join is added, with IN (11,12).
     */
    public String generateSqlStringFilterTags(ArrayList<Tag> tags)
    {
        String req = "SELECT QUESTION.ID, QUESTION.QUESTION_GROUP_ID FROM QUESTION INNER JOIN QUESTION_GROUP ON (QUESTION_GROUP.ID = QUESTION.QUESTION_GROUP_ID)";

        ArrayList<Integer> uniqueParents = new ArrayList<>();
        for (Tag t: tags) {
            if (t.getParentId() == 0)
                uniqueParents.add(t.getId());
        }

        // one join per root tag, restricted to the selected child tags
        for (long parentId : uniqueParents) {
            // Children are gathered by scanning the whole list again for each root, so the order
            // of the tags in the list does not matter.
            ArrayList<Integer> childTags = new ArrayList<>();
            for (Tag t: tags) {
                if (t.getParentId() == parentId)
                    childTags.add(t.getId());
            }
            if (childTags.size() != 0)
                req += appendJoinTags(childTags, String.valueOf(parentId));
        }

        // Each fragment is appended directly after a closing parenthesis, so no space is needed
        // before INNER JOIN or WHERE; if a fragment is changed to end differently, a leading space
        // must be added. GROUP BY keeps a question only once when several of its tags match.
        req += "WHERE QUESTION.DELETED=0 GROUP BY QUESTION.ID ORDER BY QUESTION_GROUP.QUESTION_GROUP_ORDER ASC";

        return req;
    }

    /**
     * Aliases are built from the root id, which keeps them distinct between roots; the same root
     * appearing twice in the tags list would repeat an alias and make the SQL invalid. For root
     * "1" with children [11, 12] this yields: INNER JOIN QUESTION_TAG aliasJoin_1 ON
     * (aliasJoin_1.QUESTION_ID = QUESTION.ID) INNER JOIN TAG TAGaliasJoin_1 ON TAGaliasJoin_1.ID =
     * aliasJoin_1.TAG_ID AND TAGaliasJoin_1.PARENT_ID = 1 AND aliasJoin_1.TAG_ID IN (11,12).
     */
    private String appendJoinTags(ArrayList<Integer> childTags, String parentTagId)
    {
        String aliasJoins = "aliasJoin_" + parentTagId;

        StringBuilder inClause = new StringBuilder("IN (");
        boolean isFirst = true;
        for (int id : childTags) {
            if (isFirst) {
                inClause.append(id);
                isFirst = false;
            } else {
                inClause.append(",").append(id);
            }
        }

        inClause.append(")");

        return "INNER JOIN QUESTION_TAG " + aliasJoins + " ON (" + aliasJoins + ".QUESTION_ID = QUESTION.ID) " +
                "INNER JOIN TAG TAG" + aliasJoins + " ON TAG" + aliasJoins + ".ID = " + aliasJoins + ".TAG_ID AND TAG" + aliasJoins + ".PARENT_ID = " + parentTagId + " AND " + aliasJoins + ".TAG_ID " + inClause;
    }

    /**
     * Returns the first tag with this id, or null if there is none.
     */
    public Tag getTagFromId(long tagId)
    {
        try (Cursor c = db.rawQuery("SELECT * FROM TAG WHERE ID = " + tagId, null)) {
            if (c != null) {
                if (c.moveToFirst()) {
                    return new Tag(c);
                }
            }
        }
        return null;
    }

    public ArrayList<Tag> getListTags()
    {
        try (Cursor c = db.rawQuery("SELECT * FROM TAG", null)) {
            ArrayList<Tag> listTags = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listTags.add(new Tag(c));
                    } while (c.moveToNext());
                }
            }
            return listTags;
        }
    }

    /**
     * Returns the direct children only; grandchildren are not included.
     */
    public ArrayList<Tag> getChildListTagsFromTagId(long tagId)
    {
        try (Cursor c = db.rawQuery("SELECT * FROM TAG WHERE PARENT_ID=" + tagId, null)) {
            ArrayList<Tag> listTags = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listTags.add(new Tag(c));
                    } while (c.moveToNext());
                }
            }
            return listTags;
        }
    }

    /**
     * Returns the first matching row, or null if the id does not exist.
     */
    public Question getQuestionById(int questionId)
    {
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION WHERE ID = " + questionId, null)) {
            if (c != null) {
                if (c.moveToFirst()) {
                    return new Question(c);
                }
            }
        }
        return null;
    }

    public ArrayList<Question> getQuestionsById(ArrayList<Integer> questionsId)
    {
        // ArrayList.toString gives "[3, 7]", and stripping the brackets leaves "3, 7" for the IN
        // list. An empty list gives IN (), which returns nothing. Rows come back in SQLite's
        // order, not in the input order, and duplicate ids give only one row.
        String idList = questionsId.toString();
        idList = idList.replace("[", "");
        idList = idList.replace("]", "");
        try (Cursor c = db.rawQuery("SELECT * FROM QUESTION WHERE ID in (" + idList + ")", null)) {
            ArrayList<Question> listQuestions = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        listQuestions.add(new Question(c));
                    } while (c.moveToNext());
                }
            }
            return listQuestions;
        }
    }

    /**
     * Roots are the tags whose parent_id is 0; this is the same rule generateSqlStringFilterTags
     * uses.
     */
    public List<Tag> getListTagParents()
    {
        try (Cursor c = db.rawQuery("SELECT TAG.*  FROM TAG WHERE TAG.parent_id = 0", null)) {
            List<Tag> listTags = new ArrayList<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Tag t = new Tag(c);
                        listTags.add(t);
                    } while (c.moveToNext());
                }
            }
            return listTags;
        }
    }

    /**
     * Maps each question id to its tags that are direct children of parentId; a question with none
     * of these tags has no entry in the map. The extra QuestionId column sits beside TAG.*, which
     * Tag(c) reads.
     */
    public Map<Integer, List<Tag>> getTagsFromParentWithQuestionId(int parentId)
    {
        try (Cursor c = db.rawQuery("SELECT QUESTION_TAG.question_id as QuestionId, TAG.* FROM TAG INNER JOIN QUESTION_TAG on QUESTION_TAG.tag_id = TAG.id WHERE TAG.parent_id = " + parentId, null)) {
            Map<Integer, List<Tag>> dicoQuestionsTags = new HashMap<>();

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        int qId = c.getInt(c.getColumnIndex("QuestionId"));
                        Tag t = new Tag(c);
                        List<Tag> tags = dicoQuestionsTags.get(qId);
                        if (tags == null)
                            tags = new ArrayList<>();
                        tags.add(t);
                        // This put is what stores a newly created list; when the list already
                        // existed, putting it again changes nothing.
                        dicoQuestionsTags.put(qId, tags);
                    } while (c.moveToNext());
                }
            }
            return dicoQuestionsTags;
        }
    }

    public ArrayList<Proposition> getPropositionsByQuestionId(int questionId)
    {
        // The join with QUESTION means propositions whose question row is missing are not
        // returned; there is no ORDER BY, so the order is whatever SQLite returns.
        try (Cursor c = db.rawQuery("SELECT PROPOSITION.* FROM PROPOSITION" +
                " INNER JOIN QUESTION ON PROPOSITION.QUESTION_ID = QUESTION.ID" +
                " WHERE QUESTION.ID = " + questionId , null)) {
            ArrayList<Proposition> listPropositions = new ArrayList<>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Proposition p = new Proposition(c);
                        // Propositions with null or empty text are skipped.
                        if (p.getProposition() != null && p.getProposition().length() !=0)
                            listPropositions.add(p);

                    } while (c.moveToNext());
                }
            }
            return listPropositions;
        }
    }

    /**
     * Attaches the file at the given path under the alias USER; the caller must detach it before
     * attaching again. SQLite rejects ATTACH inside an open transaction, so this cannot run
     * between openTransaction and closeTransaction.
     */
    public void attachContentDatabase(String database)
    {
        db.execSQL("ATTACH DATABASE '" + database + "' AS 'USER'");
    }

}
