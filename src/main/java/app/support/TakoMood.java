/*
 * Eight moods, each mapped by drawableFor to a drawable resource chosen by age group. The mapping
 * goes by ordinal on both enums: AgeGroup ordinal 0 picks the tako_mini set, 1 the plain tako set
 * and 2 the tako_teen set, each in mood declaration order. Reordering or adding constants in
 * either enum therefore changes or breaks the mapping.
 */
package app.support;

import pl.minelio.popporn.R;

public enum TakoMood {
   HEJ,
   RADOSC,
   NAUKA,
   OCHRONA,
   ZABAWA,
   SEN,
   ZAGADKA,
   PRZYTUL;

   public final int drawableFor(AgeGroup group) {
      int groupIndex = group.ordinal();
      // Any AgeGroup ordinal other than 0, 1 or 2 reaches Failures.noWhenBranchMatched.
      if (groupIndex != 0) {
         if (groupIndex != 1) {
            if (groupIndex == 2) {
               // For example, RADOSC has ordinal 1, so with a group of ordinal 2 it returns
               // R.drawable.tako_teen_radosc.
               switch (this.ordinal()) {
                  case 0:
                     return R.drawable.tako_teen_hej;
                  case 1:
                     return R.drawable.tako_teen_radosc;
                  case 2:
                     return R.drawable.tako_teen_nauka;
                  case 3:
                     return R.drawable.tako_teen_ochrona;
                  case 4:
                     return R.drawable.tako_teen_zabawa;
                  case 5:
                     return R.drawable.tako_teen_sen;
                  case 6:
                     return R.drawable.tako_teen_zagadka;
                  case 7:
                     return R.drawable.tako_teen_przytul;
                  default:
                     Failures.noWhenBranchMatched();
                     break;
               }
            } else {
               Failures.noWhenBranchMatched();
            }
         } else {
            switch (this.ordinal()) {
               case 0:
                  return R.drawable.tako_hej;
               case 1:
                  return R.drawable.tako_radosc;
               case 2:
                  return R.drawable.tako_nauka;
               case 3:
                  return R.drawable.tako_ochrona;
               case 4:
                  return R.drawable.tako_zabawa;
               case 5:
                  return R.drawable.tako_sen;
               case 6:
                  return R.drawable.tako_zagadka;
               case 7:
                  return R.drawable.tako_przytul;
               default:
                  Failures.noWhenBranchMatched();
                  break;
            }
         }
      } else {
         switch (this.ordinal()) {
            case 0:
               return R.drawable.tako_mini_hej;
            case 1:
               return R.drawable.tako_mini_radosc;
            case 2:
               return R.drawable.tako_mini_nauka;
            case 3:
               return R.drawable.tako_mini_ochrona;
            case 4:
               return R.drawable.tako_mini_zabawa;
            case 5:
               return R.drawable.tako_mini_sen;
            case 6:
               return R.drawable.tako_mini_zagadka;
            case 7:
               return R.drawable.tako_mini_przytul;
            default:
               Failures.noWhenBranchMatched();
         }
      }

      // Reached only when Failures.noWhenBranchMatched returns normally; 0 is then returned in
      // place of a resource id.
      return 0;
   }
}
