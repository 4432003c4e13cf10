/*
 * Keeps the game's options, saved progress and a four-row records table as thirteen ints in record
 * 1 of a named RMS record store. load reads the ints back in a fixed order. save and saveScores
 * both end in write, which serializes all thirteen in that same order and then adds or replaces
 * the single record. Each call opens and closes the store itself, so no handle is held between
 * calls. Callers set the public records fields directly before calling saveScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Settings, saved progress and the four records rows, kept as one record in the phone's record
 * store; every write stores the whole state and closes the store.
 */
public final class SettingsStore
{
    /**
     * 1 means on and 0 off, as the options screen toggles it; soundOn works the same way.
     */
    public int musicOn;
    public int soundOn;
    public int savedScore;
    public int savedLevel;
    public int rankSlot;
    /**
     * level1..level4 with score1..score4 form rows 1 to 4 of the records table, with row 1 first.
     */
    public int level1;
    public int level2;
    public int level3;
    public int level4;
    public int score1;
    public int score2;
    public int score3;
    public int score4;
    /**
     * Each name is an independent store, so a store under another name never touches the game's
     * own.
     */
    private final String storeName;

    /**
     * A first launch gets music and vibration on and everything else 0.
     */
    public SettingsStore(final String storeName)
    {
        this.storeName = storeName;
        // Only these two get a non-zero default; every other int stays at Java's 0.
        musicOn = soundOn = 1;
    }

    /**
     * With no store yet this throws and the defaults stay.
     */
    public final void load() throws RecordStoreException, IOException
    {
        // Fields are replaced one by one, so a record shorter than 52 bytes throws EOFException
        // partway, after the earlier fields have already changed.
        final RecordStore store = RecordStore.openRecordStore(storeName, false);
        try
        {
            // write keeps exactly one record, and the first record added to a new store gets ID 1.
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Each readInt takes four big-endian bytes, so this order must match write field for
            // field.
            musicOn = in.readInt();
            soundOn = in.readInt();
            savedScore = in.readInt();
            savedLevel = in.readInt();
            rankSlot = in.readInt();
            level1 = in.readInt();
            level2 = in.readInt();
            level3 = in.readInt();
            level4 = in.readInt();
            score1 = in.readInt();
            score2 = in.readInt();
            score3 = in.readInt();
            score4 = in.readInt();
        }
        finally
        {
            // Runs even when a read throws, so every open is paired with a close.
            store.closeRecordStore();
        }
    }

    /**
     * Replaces options and progress but keeps the records fields, which are written back as they
     * stand.
     */
    public final void save(final int musicOn, final int soundOn, final int score, final int level) throws RecordStoreException, IOException
    {
        this.musicOn = musicOn;
        this.soundOn = soundOn;
        savedScore = score;
        savedLevel = level;
        write();
    }

    /**
     * Writes the current fields unchanged.
     */
    public final void saveScores() throws RecordStoreException, IOException
    {
        write();
    }

    private void write() throws RecordStoreException, IOException
    {
        // Serializing in memory first means the store is opened only for the one add or set.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(musicOn);
        out.writeInt(soundOn);
        out.writeInt(savedScore);
        out.writeInt(savedLevel);
        out.writeInt(rankSlot);
        out.writeInt(level1);
        out.writeInt(level2);
        out.writeInt(level3);
        out.writeInt(level4);
        out.writeInt(score1);
        out.writeInt(score2);
        out.writeInt(score3);
        out.writeInt(score4);
        final byte[] data = bytes.toByteArray();
        // true creates the store on the first write.
        final RecordStore store = RecordStore.openRecordStore(storeName, true);
        try
        {
            // A new, empty store gets the record through addRecord, as ID 1; after that it is
            // replaced in place, so the store never holds more than one record.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
