/*
 * Looks up a configuration string for the host application's package name, choosing the entry's
 * first or second part by environment. The constructor loads a table from KeyBlobTable whose keys
 * are in encoded form: bytes passed through CodecUtils.xorCrcBytes with xorKey, then Base64.
 * Production encodes the running package name the same way and needs an exact key match.
 * Pre-production first applies a debuggable check, then decodes each key and accepts the first one
 * that is a prefix of the package name. When no key is a prefix, it returns a built-in string.
 */
package com.tm.monitor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tm.netstate.SystemStats;
import com.tm.util.CodecUtils;
import com.ixvoza.netperform.NetPerformContext;

import java.util.LinkedHashMap;

class PackageConfigResolver {
  /**
   * The same key encodes the running package name and decodes table keys in decodeKey, so both
   * directions depend on this one value.
   */
  private final long xorKey = 4549173055460286868L;

  /**
   * LinkedHashMap keeps the table's insertion order, which decides which prefix wins in
   * resolvePreProduction when several keys match.
   */
  private final LinkedHashMap<String, KeyBlobTable.SecretBlob> configByPackage;

  PackageConfigResolver() {
    configByPackage = new KeyBlobTable().buildEntryMap();
  }

  /**
   * Every failure comes back as null: an empty package name, any environment other than the two
   * handled, or any exception thrown during lookup.
   */
  @Nullable
  String resolveForEnvironment(@NonNull final Context context,
      final NetPerformContext.NetPerformEnvironment environment) {
    try {
      final String packageName = context.getApplicationContext().getPackageName();
      if (packageName == null || packageName.length() == 0) {
        return null;
      }

      switch (environment) {
        case PRODUCTION:
          return resolveProduction(packageName);
        case PRE_PRODUCTION:
          return resolvePreProduction(context, packageName);
        default:
          return null;
      }
    } catch (final Exception e) {
      return null;
    }
  }

  @Nullable
  private String resolveProduction(final String packageName) {
    final byte[] packageNameBytes = packageName.getBytes();
    // xorCrcBytes changes the array in place; NO_WRAP keeps line breaks out of the Base64 text so
    // it can equal a stored key exactly.
    CodecUtils.xorCrcBytes(packageNameBytes, xorKey);
    final String encodedPackage = new String(Base64.encode(packageNameBytes, Base64.NO_WRAP));
    // Scans the keys with equals and returns the first part of the exact match, or null when no
    // key matches.
    for (final String pkg : configByPackage.keySet()) {
      if (encodedPackage.equals(pkg)) {
        return configByPackage.get(pkg).getFirstPart();
      }
    }
    return null;
  }

  @Nullable
  private String resolvePreProduction(@NonNull final Context context, final String packageName) {
    final byte[] packageNameBytes = packageName.getBytes();
    CodecUtils.xorCrcBytes(packageNameBytes, xorKey);
    final String encodedPackage = new String(Base64.encode(packageNameBytes, Base64.NO_WRAP));
    // In a non-debuggable build, a package that exactly matches a table entry gets null here, so
    // it only reaches the prefix search when debuggable.
    if (!SystemStats.isDebuggable(context)) {
      for (final String pkg : configByPackage.keySet()) {
        if (encodedPackage.equals(pkg)) {
          return null;
        }
      }
    }

    // Keys are decoded back to package names and tested as prefixes, so a key "com.example" would
    // match "com.example.app"; the first match in table order wins.
    for (final String pkg : configByPackage.keySet()) {
      if (packageName.startsWith(decodeKey(pkg))) {
        return configByPackage.get(pkg).getSecondPart();
      }
    }

    return "AAEAA9FeThqiTR2/3EdIrnNecx7aNKKlb6N7rK8J1Sspz6AiDfLKGJReTWzLWb+SPiFPVqBiQige0qmnIm1W3H19XysaBnmOB6e4P4xM5lJL542MvZgCkqyH3mtBFdOs1FhTQbNZQldPxfXn/fjpGtEbxfb+OXPxfmevYT7MhLJlAu0eORekoFWYUMqfnwj9uPtc2bRueODYsyOqup2mqRtoTaArfCg9cRzDQmx+jXMDk6FedbuoQtcCokXqXKbcTpjCByNw7CQ9YjYRsaNZItIVEtMWyCBA1Jx7WLyEg0BwZWY1mXexH6UYZfarJ9lbGMm+bXnymW9I/y0QeEd8l9wKMivyKCi29/AOV3tLv+d5UQJ7GhhPSre1W2mxrBUX18pJHs00K7OuM+U8Anvp6RJwyO77PVNyWT9fvMajIcf3jdCJNaRyzqs3OZ3dUv7nn2AheksdK82H3bS0d9kgMdvHnQ/waJOY8idC8k1hQJ8Vuh1B444mg9U8ArblehwJ0nFZ380mWNXbnQ7rKP2pUX2FuT1oMupzJdjsjKNyCbfXHM9NOQfWNqoZvaBG0ptHPYDNzz7zf4CmjEL4b1aik+BPg6UlDguiLUBi/LNa43HaEk33lnxRPTdbDrSNZL2WMwg1RfAOhwjDvIzw4MTVwx3nNBc5QiyHkRuRn8ZOdEJM8W8mwDiSvm9jwz3gjvvsKJ1IIE4y8HAFtFIuRBjWfDR8qJSBKvMsuf2KDkluoj7GGNZxaT4C/5SfqSSwdR54jspvmDlzQq/QtTaoPamJTWYkp2i6TuWMreKYoh7huOz9/UOZh7H7nivuIGKaNGD3H0b2BecIwrkUDkgv5hYid0BQ3dZKVJIlzxaJa/nCglbI6pjGpFjE1oPNswbzDSSEUyP+O3Bf8bMdM2ItOT4cer9UewPBxq3AUDoaIhMKpwvNgp+fKtPi5u9vJtuTo3CYr+j/i8QLeWoGdCaSfTSaEkun1RLRlFQhlXcbtZtXhl+PSBjcNZy45WC39zr65K7Mp/Tt/FtxWIoCAT8gDBy/DokR0IrLC+t2HSMqyhyfkDusPzzc0U8a05/TQwS3/cjRjR/UcoIBQasxZcykzAjpV+nKLIglAUSy5GOBRs3gIDSzUzJe3PzFlgsZ6UhTvHBfr24WXR2mNfabWVB+MvM54xa2cRuvlsXnUoa6N+/7YSd+8TJXZjrZ6F0aNJU7zM2yITocy+Dxg21V4CgrLiUi601URPvzogNsIlNp7Ta4/+UNbrLDos3pjXo+vn8etLQamm+hF3hFBIWy2uoJotQAMudsZR9ZnwsgqUUgGNWDFhDwffsTRRaBWYOj+Ki2RMxC6FHC76BW76t1wJUeqOXahb1HVFRd5wKoPL8hqh+T38ewe0mBImSg86A7gjCf0SJ8jOH4QPJBBgwAqSyAYgR/H5F2wtMKkvtVymlD21w5wHtH1kTxrrdwTUbl3vRHNhx9j8z+AcCMGvnoyUzViPpYJcFPD2FNlO//TkWAX9VJa1dczMhpoqBgEy6jMHrDpl87oeaoPdEuBQccuOUr5In+lsD9Vq67TclGxW8XiIv9tCfnnorJzooGl4ByrqZTfapFJZd6P5NcEjtbEBuxM9q2HkKsRO61G4CIs2umbQas/ryD4u27BN0STc/mPNu6jm8rQ30fRle/+iLS5S0zWnaLJNBeYmjemwQOVMareIf8VZP7ICNKZWzNQyaOjnPDSp7rejjHPR5LbZWib8fSzBbT6k/+bPpHQeWSd939R1dWrKseoNioreCf8IFINrV9dD8b1SL0bUg8RsA7y8fz8JuIvsYDPou14tD0IS3G6UVEr40B/HFDLyjpQq2tYTn2TEtTdeOWnZIvQI2WqIXBmo5Q3ToS4WZquNr+DRAHR0ycGv3TpzYUVUqXsUTYRxIKgjTpc+1j9g==";
  }

  /**
   * Runs Base64 decoding and then the same xorCrcBytes step used for encoding; the result is
   * compared as a plain package name in resolvePreProduction.
   */
  private String decodeKey(final String key) {
    final byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);
    CodecUtils.xorCrcBytes(keyBytes, xorKey);
    return new String(keyBytes);
  }
}
