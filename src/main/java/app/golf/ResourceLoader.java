/*
 * Indexes and reads named byte blobs stored in numbered pack resources "/resource.1",
 * "/resource.2" and onward. getInstance builds the index once: loadIndex opens packs in order
 * until one is missing, and readEntry records each entry's name, pack number, byte offset and
 * length in parallel arrays. loadBytes and loadImage find a name by linear search and return
 * either bytes held in dataCache or a fresh read of the entry's range from its pack. preload fills
 * dataCache for chosen names in one forward pass per pack; evict and evictAll drop them again.
 */
package app.golf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;
    private int packCount;
    private int entryCount;
    public String[] names;
    private short[] resourceIds;
    /**
     * Offsets and sizes are read as unsigned 16-bit chars, so each is limited to 0..65535 bytes
     * within its pack.
     */
    private char[] offsets;
    private char[] sizes;
    /**
     * Indexed like names; a null slot means the entry is read from its pack on each request.
     */
    private byte[][] dataCache;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
            instance.loadIndex();
        }
        return instance;
    }

    private void loadIndex() {
        this.packCount = 0;
        this.entryCount = 0;
        this.names = new String[200];
        this.resourceIds = new short[200];
        this.offsets = new char[200];
        this.sizes = new char[200];
        this.dataCache = new byte[200][];

        // Pack numbers start at 1 and the first missing pack ends the scan, so resource.3 is never
        // indexed when resource.2 is absent.
        short index = 1;
        InputStream chunk = this.getClass().getResourceAsStream(new StringBuffer().append("/").append("resource.").append(1).toString());

        while (chunk != null) {
            this.packCount = index;
            DataInputStream in = new DataInputStream(chunk);

            while (this.readEntry(index, in)) {
            }

            try {
                in.close();
            } catch (IOException ignored) {
            }

            ++index;
            chunk = this.getClass().getResourceAsStream(new StringBuffer().append("/").append("resource.").append(index).toString());
        }

        // The "*EOF*" name left by the last pack still sits in names, so when that pack ended with
        // its marker the count here is entryCount plus one and the trimmed arrays keep that
        // trailing slot.
        int actual = 0;

        while (actual < this.names.length && this.names[actual] != null) {
            ++actual;
        }

        short[] ids = new short[actual];
        char[] offsetsTemp = new char[actual];
        char[] sizesTemp = new char[actual];

        for (int k = 0; k < ids.length; ++k) {
            ids[k] = this.resourceIds[k];
            offsetsTemp[k] = this.offsets[k];
            sizesTemp[k] = this.sizes[k];
        }

        this.resourceIds = ids;
        this.offsets = offsetsTemp;
        this.sizes = sizesTemp;
    }

    private boolean readEntry(short currentId, DataInputStream in) {
        try {
            // entryCount advances only for a real entry, so the "*EOF*" slot is overwritten by the
            // next pack's first entry.
            this.resourceIds[this.entryCount] = currentId;
            this.names[this.entryCount] = in.readUTF();
            if (this.names[this.entryCount].equals("*EOF*")) {
                return false;
            } else {
                this.offsets[this.entryCount] = in.readChar();
                this.sizes[this.entryCount] = in.readChar();
                ++this.entryCount;
                return true;
            }
        } catch (IOException ix) {
            ix.printStackTrace();
            return false;
        }
    }

    private byte[] loadByName(final String name) {
        final int entry;
        if ((entry = this.indexOf(name)) == -1) {
            return null;
        }
        return this.readEntryData(entry);
    }

    public final void preload(final String[] nameArray) {
        // firstEntry is the first index entry of the current pack, found by the break below when
        // an entry of a later pack appears. Entries are then read back to back from that entry's
        // offset, so their data must lie contiguously in index order.
        int firstEntry = 0;
        for (int pack = 1; pack <= this.packCount; ++pack) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append("resource.").append(pack).toString()));
            try {
                dataInputStream.skip(this.offsets[firstEntry]);
                for (int entry = firstEntry; entry < this.entryCount; ++entry) {
                    if (this.names[entry].equals("*EOF*")) {
                        return;
                    }
                    if (this.resourceIds[entry] > pack) {
                        firstEntry = entry;
                        break;
                    }
                    // Every entry is read, even unwanted ones, because the stream only moves
                    // forward; read may return fewer bytes than asked, hence the loop.
                    final byte[] data = new byte[this.sizes[entry]];
                    int bufferPointer = dataInputStream.read(data);
                    while (bufferPointer < this.sizes[entry]) {
                        bufferPointer += dataInputStream.read(data, bufferPointer, this.sizes[entry] - bufferPointer);
                    }
                    if (containsName(nameArray, this.names[entry])) {
                        this.dataCache[entry] = data;
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
            finally {
                try {
                    dataInputStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }

    public final void evict(final String name) {
        final int entry;
        if ((entry = this.indexOf(name)) != -1) {
            this.dataCache[entry] = null;
        }
    }

    /**
     * Each element of names must be non-null, since equals is called on it.
     */
    private static boolean containsName(final String[] names, final String name) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first matching index or -1, so a duplicate name later in the index is never
     * reached.
     */
    private int indexOf(final String name) {
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.names[i] == null) {
                return -1;
            }
            if (name.equals(this.names[i])) {
                return i;
            }
        }
        return -1;
    }

    private byte[] readEntryData(final int entryIdx) {
        // A cached array is handed out as is and shared with dataCache; a fresh read below is not
        // cached, as only preload fills dataCache.
        if (this.dataCache[entryIdx] != null) {
            return this.dataCache[entryIdx];
        }
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append("resource.").append(this.resourceIds[entryIdx]).toString()));
        final byte[] buffer = new byte[this.sizes[entryIdx]];
        try {
            dataInputStream.skip(this.offsets[entryIdx]);
            int bufferPointer = dataInputStream.read(buffer);
            while (bufferPointer < this.sizes[entryIdx]) {
                bufferPointer += dataInputStream.read(buffer, bufferPointer, this.sizes[entryIdx] - bufferPointer);
            }
            return buffer;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (IOException ignored) {
            }
        }
    }

    public final void evictAll() {
        for (int i = 0; i < this.entryCount; ++i) {
            if (this.names[i] == null) {
                break;
            }
            this.dataCache[i] = null;
        }
    }

    public final Image loadImage(String name){
        // name must be in the index: for an unknown name loadByName returns null and data.length
        // throws NullPointerException.
        byte[] data = loadByName(name);
        return Image.createImage(data, 0,data.length );
    }

    public final byte[] loadBytes(String name){
        // Returns null for a name not in the index.
        return loadByName(name);
    }
}
