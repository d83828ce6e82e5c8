public final class LineNode {
   public LineNode next;
   public LineNode prev;
   public String text;
   // bit 1: left, bit 2: centered, bit 4: right, bit 256: highlighted
   public int flags;
   public int start;
   public int length;

   private LineNode(TextBox owner) {
   }

   /**
    * Neither argument is stored. A new node starts unlinked.
    */
   public LineNode(TextBox owner, LineNode unused) {
      this(owner);
   }
}
