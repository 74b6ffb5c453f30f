/*
 * Immutable value for one download entry, with equality, hashing and text built from all six
 * fields in declaration order.
 */
package app.browser;

import java.util.Objects;

public final class DownloadRecord {
   public final long id;
   public final String name;
   public final String source;
   public final String uri;
   public final long bytes;
   public final long at;

   public DownloadRecord(long id, String name, String source, String uri, long bytes, long at) {
      this.id = id;
      this.name = name;
      this.source = source;
      this.uri = uri;
      this.bytes = bytes;
      this.at = at;
   }

   /**
    * Records are equal only when every field matches; the three string fields use Objects.equals,
    * so two nulls count as equal.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof DownloadRecord)) {
         return false;
      }
      DownloadRecord record = (DownloadRecord) other;
      if (this.id != record.id) {
         return false;
      }
      if (!Objects.equals(this.name, record.name)) {
         return false;
      }
      if (!Objects.equals(this.source, record.source)) {
         return false;
      }
      if (!Objects.equals(this.uri, record.uri)) {
         return false;
      }
      if (this.bytes != record.bytes) {
         return false;
      }
      return this.at == record.at;
   }

   /**
    * Folds the six fields with multiplier 31 in the same order that equals checks them, so equal
    * records hash alike.
    */
   @Override
   public final int hashCode() {
      return ((((Long.hashCode(this.id) * 31 + this.name.hashCode()) * 31 + this.source.hashCode()) * 31 + this.uri.hashCode()) * 31 + Long.hashCode(this.bytes)) * 31 + Long.hashCode(this.at);
   }

   /**
    * Lists every field in declaration order, e.g. DownloadRecord(id=1, name=a, source=b, uri=c,
    * bytes=10, at=5).
    */
   @Override
   public final String toString() {
      return "DownloadRecord(id=" + this.id + ", name=" + this.name + ", source=" + this.source + ", uri=" + this.uri + ", bytes=" + this.bytes + ", at=" + this.at + ")";
   }
}
