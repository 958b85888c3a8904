package org.elbetra;

import android.app.Application;
import android.content.Context;

import org.elbetra.c.b.k;
import org.elbetra.c.e.b;
import org.elbetra.c.e.m;
import org.elbetra.c.e.n;
import org.elbetra.e.c;
import org.elbetra.ui.d;

public class AWalletApplication extends Application
{
   /**************************************************************
    * onCreate
    **************************************************************/
   @Override
   public void onCreate()
   {
      super.onCreate();

      Context context = getApplicationContext();

      n.a().a(context);
      k.a().a((short) 2);
      b.a().a(context);

      new d().b();
      m.a().a(new c(context));
   }
}
