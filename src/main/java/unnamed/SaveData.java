/*
 * Keeps one fixed 189-byte save in record 1 of the record store "heroes_v11", loaded on
 * construction and written back by save. A field address packs an offset in the low 16 bits, a
 * count in bits 16 to 27 and a byte width in bits 28 to 30. readField and writeField index by
 * element and store values little-endian, and any byte past 188 is dropped. Store failures are
 * swallowed, leaving the buffer as it was.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData
{
	private int recordId;
	private byte[] data;
	public boolean isNew;

	public SaveData()
	{
		this.data = new byte[189];
		this.recordId = 1;
		this.isNew = false;
		load();
	}

	public void save()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("heroes_v11", true);
		} catch (Exception e)
		{}
		//not open,fail
		if (store == null)
		{
			return;
		}
		try
		{
			// Overwrites record 1, which load created if the store was empty.
			store.setRecord(this.recordId, this.data, 0, this.data.length);
		} catch (Exception e)
		{}
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		} catch (Exception e)
		{}
	}

	private void load()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("heroes_v11", true);
		} catch (Exception ex)
		{}
		if (store == null)
		{
			return;
		}
		try
		{
			// A new store gets a blank record; the first record added to a store gets id 1,
			// matching recordId.
			if (store.getNumRecords() == 0)
			{
				this.isNew = true;
				this.data = null;
				this.data = new byte[189];
				store.addRecord(this.data, 0, 189);
			} else
			{
				this.data = null;
				this.data = store.getRecord(this.recordId);
				this.isNew = false;
			}
		} catch (Exception ex)
		{
			// A record that can't be read leaves a blank save, as in a new store.
			this.data = new byte[189];
		}
		try
		{
			if (store != null)
			{
				store.closeRecordStore();
			}
		} catch (Exception ex)
		{}
	}

	public int getCount(int field)
	{
		return field >> 16 & 0xFFF;
	}

	public int getWidth(int field)
	{
		return field >> 28 & 0x7;
	}

	public int getOffset(int field)
	{
		return field & 0xFFFF;
	}

	public byte getByte(int fieldAddr)
	{
		int pos = getOffset(fieldAddr);
		if (pos < this.data.length)
		{
			return this.data[pos];
		}
		return 0;
	}

	//字段地址：低16位为偏移，28-30位为字节宽度，按小端读取
	public int readField(int fieldAddr, int offset)
	{
		int value = 0;
		int width = getWidth(fieldAddr);
		// Element offset times width: address 0x20000010 (width 2, offset 16) with offset 3 reads
		// bytes 22 and 23.
		int pos = getOffset(fieldAddr) + offset * width;
		if (pos >= 189) return 0;
		int index = pos;
		for (int i = 0; (index < 189) && (i < width); i++, index++)
		{
			// + binds tighter than &, so a byte of -1 becomes 255 before it is shifted into byte
			// position i.
			value += (this.data[index] + 256 & 0xFF) << (i << 3);
		}
		return value;
	}

	public void writeByte(byte data, int fieldAddr)
	{
		int pos = getOffset(fieldAddr);
		if (pos < 189)
		{
			this.data[pos] = data;
		}
	}

	public void writeField(int value, int fieldAddr, int offset)
	{
		int width = getWidth(fieldAddr);
		int pos = getOffset(fieldAddr) + offset * width;
		if (pos >= 189) return;
		int index = pos;
		for (int i = 0; (index < 189) && (i < width); i++, index++)
		{
			// Writes the low byte first and shifts the value right, the inverse of readField;
			// bytes beyond the width are discarded.
			this.data[index] = ((byte) (value & 0xFF));
			value >>= 8;
		}
	}
}
