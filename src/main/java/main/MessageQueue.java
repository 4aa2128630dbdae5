package main;

import java.util.Vector;

public final class MessageQueue {
   private static Vector queue = new Vector();

   public static void processHead() {
      if (queue.size() > 0) {
         LoginFlow head = (LoginFlow)queue.elementAt(0);
         head.update();
         if (head.getState() == 4) {
            if (head.pending.size() > 0) {
               LoginFlow next = new LoginFlow((Byte)head.pending.elementAt(0));
               head.pending.removeElementAt(0);
               next.pending = head.pending;
               queue.insertElementAt(next, 0);
            }

            queue.removeElement(head);
         }
      }

   }

   public static void enqueue(LoginFlow flow) {
      if (flow != null) {
         queue.addElement(flow);
      }

   }
}
