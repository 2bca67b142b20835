package dalrano;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a resource from /dalrano/dat/ and either splits it into up to 63 records or keeps it
 * whole as one record.
 */
public class RecordLoader
{
  public byte[][] records;

  public RecordLoader(String fileName, boolean raw)
  {
    String path = new StringBuffer().append("/dalrano/dat/").append(fileName).toString();
    InputStream in;
    try
    {
      in = getClass().getResourceAsStream(path);
    }
    catch (RuntimeException e)
    {
      in = null;
    }
    try
    {
      // Only the first 3000 bytes of the resource are read.
      byte[] buffer = new byte[3000];
      DataInputStream stream = new DataInputStream(in);
      int read = 0;
      int total = 0;
      // once the end of the stream is reached, total ends one below the byte count
      do
      {
        read = stream.read(buffer, total, buffer.length - total);
        total += read;
      }
      while (read != -1 && total < buffer.length);
      stream.close();
      if (!raw)
      {
        this.records = new byte[63][];
        try
        {
          splitRecords(buffer, total);
        }
        catch (RuntimeException e)
        {
        }
        return;
      }
      this.records = new byte[1][];
      // Adding one undoes the -1 left by the last read: a 50-byte resource ends with total 49, and
      // 50 bytes are copied. A full buffer ends without that -1.
      if (read == -1)
        total++;
      this.records[0] = new byte[total];
      for (int i = 0; i < total; i++)
        this.records[0][i] = buffer[i];
    }
    catch (IOException e)
    {
    }
  }

  public final void splitRecords(byte[] data, int length)
  {
    int count = 0;
    int start = 0;
    int pos = 0;
    // records are separated by byte 101
    do
    {
      if (data[pos] != 101)
      {
        pos++;
      }
      else
      {
        // Bytes after the last separator are never stored as a record.
        int size = pos - start;
        byte[] record = new byte[size];
        for (int i = 0; i < size; i++)
          record[i] = data[(i + start)];
        this.records[count] = record;
        count++;
        start = ++pos;
        // Splitting stops when the byte two past the separator is also 101.
        if (data[(pos + 1)] == 101)
          pos = data.length;
      }
    }
    while (pos < length);
  }

  /**
   * An index outside the array returns a three-zero record; an unfilled slot returns null.
   */
  public final byte[] getRecord(short index)
  {
    byte[] record = { 0, 0, 0 };
    try
    {
      record = this.records[index];
    }
    catch (RuntimeException e)
    {
    }
    return record;
  }
}
