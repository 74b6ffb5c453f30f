/*
 * Immutable value for one page entry (id, url, title, time), compared and hashed across all four
 * fields.
 */
package app.browser;

import java.util.Objects;

public final class PageRecord {
   public final long id;
   public final String url;
   public final String title;
   public final long at;

   public PageRecord(long id, String url, String title, long at) {
      this.id = id;
      this.url = url;
      this.title = title;
      this.at = at;
   }

   /**
    * Equal only when id, url, title and at all match; url and title use Objects.equals, so two
    * nulls count as equal.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PageRecord)) {
         return false;
      }
      PageRecord record = (PageRecord) other;
      if (this.id != record.id) {
         return false;
      }
      if (!Objects.equals(this.url, record.url)) {
         return false;
      }
      if (!Objects.equals(this.title, record.title)) {
         return false;
      }
      return this.at == record.at;
   }

   /**
    * Folds the four fields with multiplier 31 in the order equals checks them, keeping equal
    * records' hashes equal.
    */
   @Override
   public final int hashCode() {
      return ((Long.hashCode(this.id) * 31 + this.url.hashCode()) * 31 + this.title.hashCode()) * 31 + Long.hashCode(this.at);
   }

   @Override
   public final String toString() {
      return "Page(id=" + this.id + ", url=" + this.url + ", title=" + this.title + ", at=" + this.at + ")";
   }
}
