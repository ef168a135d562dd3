/*
 * Models the special input kinds a field can have, barcode or signature, and converts them to and
 * from a compact string. fromStringIfAny picks the subtype by the string's prefix. Barcode reads
 * an optional list of type names that follows a '+' separator, keeps only the names found in its
 * fixed table, and writes the same form back in toString. Barcode can also be built from, or
 * turned into, a boolean vector indexed like that table. Consumers branch on the kind through
 * accept and Visitor.
 */
package com.raltelin.up.uit.api;

import com.raltelin.util.j2me.J2meArrayUtils;
import com.raltelin.util.j2me.J2meTextUtils;
import com.raltelin.util.j2me.collections.WlArrayList;

public abstract class SpecialIoTypeModel {
  /**
   * Separates the type name from its parameter list, as in barcode+EAN13,QR. Barcode uses it both
   * when printing and when parsing.
   */
  private static final String         SEP__TYPE_NAME = "+";

  /**
   * Strict form of fromStringIfAny. Any input that yields null there, including null itself or an
   * unknown prefix, raises an IllegalArgumentException with no message.
   */
  public static SpecialIoTypeModel fromString(String i_string) {
    SpecialIoTypeModel t_byString = fromStringIfAny(i_string);
    if (t_byString == null) {
      throw new IllegalArgumentException();
    }
    return t_byString;
  }

  public static SpecialIoTypeModel fromStringIfAny(String i_string) {
    SpecialIoTypeModel t_result;

    if (i_string == null) {
      t_result = null;
    } else if (i_string.startsWith(Barcode.PREFIX__TYPE_NAME)) {
      // The prefix tests use startsWith. Any string beginning with signature therefore yields a
      // Signature whatever follows, and a barcode string is passed whole to Barcode.parseString.
      t_result = Barcode.parseString(i_string);
    } else if (i_string.startsWith(Signature.PREFIX__TYPE_NAME)) {
      t_result = new Signature();
    } else {
      t_result = null;
    }
    return t_result;
  }

  /*-----------------------------------------+
  | Declarations of "abstract" methods       |
  | (consumers must implement these methods) |
  +-----------------------------------------*/
  public abstract void accept(Visitor i_visitor);

  // Override: Object
  public abstract String toString();

  /*-----------------------------------+
  | Nested type --> Visitor (interface) |
  +-----------------------------------*/
  public interface Visitor {
    void visitBarcode(Barcode i_barcode);
    void visitSignature(Signature i_signature);
  }

  /*-----------------------------------+
  | Nested type --> Barcode             |
  +-----------------------------------*/
  public static final class Barcode extends SpecialIoTypeModel {
    private static final String         PREFIX__TYPE_NAME = "barcode";
    private static final char           SEP__ACCEPTED_TYPES = ',';

    /**
     * Canonical type names used in spec strings and as positions in the bit vector. Index i here
     * and index i in HR_BARCODE_TYPES name the same type: index 4, for example, is UPCA here and
     * UPC-A there. The two arrays must keep the same order and length, 12 entries each.
     */
    private static final String[]       BARCODE_TYPES = {
                                                         "EAN13",
                                                         "EAN8",
                                                         "ISBN13",
                                                         "ISBN10",
                                                         "UPCA",
                                                         "UPCE",
                                                         "DataBar",
                                                         "DataBarExpanded",
                                                         "Code128",
                                                         "Code39",
                                                         "Interleaved25",
                                                         "QR"
                                                       };
    /**
     * Display names. Only getHrBarcodeTypes reads this array; parsing and bit vectors go through
     * BARCODE_TYPES.
     */
    private static final String[]       HR_BARCODE_TYPES = {
                                                         "EAN13",
                                                         "EAN8",
                                                         "ISBN13",
                                                         "ISBN10",
                                                         "UPC-A",
                                                         "UPC-E",
                                                         "DataBar",
                                                         "DataBar Expanded",
                                                         "Code128",
                                                         "Code39",
                                                         "Interleaved 2 of 5",
                                                         "QR",
                                                       };

    /**
     * Null means every type in BARCODE_TYPES is accepted. Otherwise the array holds names from
     * that table: both factories drop unknown names and map an empty result to null.
     */
    private final String[]              acceptedBarcodeTypesIfNotAll;

    /*-------------------------------------+
    | "Natural" member-access & -mutation  |
    +-------------------------------------*/
    private Barcode(String[] i_acceptedBarcodeTypesIfNotAll) {
      super();
      acceptedBarcodeTypesIfNotAll = i_acceptedBarcodeTypesIfNotAll;
    }

    /**
     * Returns the stored field itself, null included, so a caller can tell the accept-all default
     * from an explicit list.
     */
    public String[] getAcceptedBarcodeTypesIfNotAll() {
      return acceptedBarcodeTypesIfNotAll;
    }

    /**
     * Never null. The default case expands to the full table from getBarcodeTypes, so callers need
     * no null check.
     */
    public String[] getAcceptedBarcodeTypes() {
      final String[] t_result;

      if (acceptedBarcodeTypesIfNotAll != null) {
        t_result = J2meArrayUtils.cloneStrings(acceptedBarcodeTypesIfNotAll);
      } else {
        t_result = getBarcodeTypes();
      }
      return t_result;
    }

    /*-------------------------------------+
    | Implementation of abstract methods   |
    +-------------------------------------*/
    // Override (Object)
    public String toString() {
      // With no restriction the result is just barcode. Otherwise {EAN8, QR}, for example, gives
      // barcode+EAN8,QR, which is the form parseString reads.
      final StringBuffer t_sb = new StringBuffer(PREFIX__TYPE_NAME);

      if (acceptedBarcodeTypesIfNotAll != null) {
        t_sb.append(SEP__TYPE_NAME);
        for (int v_elem = 0, c_elems = acceptedBarcodeTypesIfNotAll.length; v_elem < c_elems; ++v_elem) {
          if (v_elem > 0) {
            t_sb.append(SEP__ACCEPTED_TYPES);
          }
          t_sb.append(acceptedBarcodeTypesIfNotAll[v_elem]);
        }
      }
      return t_sb.toString();
    }

    // Override (SpecialIoTypeModel)
    public void accept(Visitor i_visitor) {
      i_visitor.visitBarcode(this);
    }

    /*-------------------------------------+
    | Methods defined by this class        |
    +-------------------------------------*/
    public boolean[] getAcceptedTypesBitVectorOrNullIfDefault() {
      // Position i is true when BARCODE_TYPES[i] is accepted; accepted {QR, EAN13} gives true at
      // 11 and 0 and false elsewhere. The accept-all default returns null rather than an all-true
      // vector, and fromBitVector maps null back to that default.
      final boolean[] t_result;

      if (acceptedBarcodeTypesIfNotAll == null) {
        t_result = null;
      } else {
        t_result = new boolean[BARCODE_TYPES.length];
        J2meArrayUtils.fillBoolean(t_result, false);
        for (int v_accepted = 0, c_accepted = acceptedBarcodeTypesIfNotAll.length;
            v_accepted < c_accepted; ++v_accepted) {
          final int v_pos = J2meArrayUtils.searchLinear(BARCODE_TYPES, acceptedBarcodeTypesIfNotAll[v_accepted]);

          if (v_pos >= 0) {
            t_result[v_pos] = true;
          }
        }
      }
      return t_result;
    }

    /*----------------------------------+
    | Static services declared by class |
    +----------------------------------*/
    public static Barcode parseString(String i_spec) {
      // The spec must not be null: startsWith on null throws NullPointerException before any check
      // here.
      if (!i_spec.startsWith(PREFIX__TYPE_NAME)) {
        throw new IllegalArgumentException();
      }

      {
        // Everything after the first '+' is read as the list. Text between the prefix and the '+'
        // is not examined.
        int v_sepIdxIfAny = i_spec.indexOf(SEP__TYPE_NAME);
        final String[] t_acceptedBarcodeTypesIfAny;

        if (v_sepIdxIfAny < 0) {
          t_acceptedBarcodeTypesIfAny = null;
        } else {
          t_acceptedBarcodeTypesIfAny = J2meTextUtils.splitWithChar(i_spec.substring(v_sepIdxIfAny + 1),
              SEP__ACCEPTED_TYPES);
          {
            final int c_barcodeTypes = t_acceptedBarcodeTypesIfAny.length;
            final WlArrayList t_acceptedTypeList = new WlArrayList(c_barcodeTypes);

            for (int v_acceptedTypeIdx = 0; v_acceptedTypeIdx < c_barcodeTypes; ++v_acceptedTypeIdx) {
              final String t_acceptedTypeName = t_acceptedBarcodeTypesIfAny[v_acceptedTypeIdx];

              // Filtering happens here. If the pieces after the '+' are QR and Foo, only QR is
              // kept. If no piece is a known name, the list stays empty and
              // fromAcceptedBarcodeTypeList turns it into the accept-all default.
              if (J2meArrayUtils.searchLinear(BARCODE_TYPES, t_acceptedTypeName) > -1) {
                t_acceptedTypeList.add(t_acceptedTypeName);
              } // else ignore name that does not represent a barcode type.
            }
            return fromAcceptedBarcodeTypeList(t_acceptedTypeList);
          }
        }
      }
      // Reached only when the spec has no '+', as in plain barcode, so no restriction is stored.
      return new Barcode(null);
    }

    public static Barcode fromBitVector(boolean[] i_acceptedTypesBitVectorIfAny) {
      if (i_acceptedTypesBitVectorIfAny != null) {
        // A shorter vector is allowed, and its missing tail counts as not accepted. A longer
        // vector has positions with no table entry, so it is rejected.
        if (i_acceptedTypesBitVectorIfAny.length > BARCODE_TYPES.length) {
          throw new IllegalArgumentException();
        }
        final WlArrayList t_acceptedTypeStrList = new WlArrayList(BARCODE_TYPES.length);

        for (int v_bit = 0; v_bit < i_acceptedTypesBitVectorIfAny.length; ++v_bit) {
          // For example, {false, true} yields [EAN8] and prints as barcode+EAN8. An all-false
          // vector yields an empty list and so the accept-all default, the same result as a null
          // vector.
          if (i_acceptedTypesBitVectorIfAny[v_bit]) {
            t_acceptedTypeStrList.add(BARCODE_TYPES[v_bit]);
          }
        }
        return fromAcceptedBarcodeTypeList(t_acceptedTypeStrList);
      } else {
        return new Barcode(null);
      }
    }

    /**
     * The full list of canonical names, in bit-vector order.
     */
    public static String[] getBarcodeTypes() {
      return J2meArrayUtils.cloneStrings(BARCODE_TYPES);
    }

    public static String[] getHrBarcodeTypes() {
      return J2meArrayUtils.cloneStrings(HR_BARCODE_TYPES);
    }

    /*-----------------------------------+
    | Private methods declared by class   |
    +-----------------------------------*/
    private static Barcode fromAcceptedBarcodeTypeList(WlArrayList i_acceptedBarcodeTypeList) {
      final String[] t_acceptedBarcodeTypesIfAny;

      // An empty list maps to null, so no instance built here stores an empty array.
      if (i_acceptedBarcodeTypeList.getIsEmpty()) {
        t_acceptedBarcodeTypesIfAny = null;
      } else {
        t_acceptedBarcodeTypesIfAny = (String[]) i_acceptedBarcodeTypeList.toArray(new String[i_acceptedBarcodeTypeList.getSize()]);
      }
      return new Barcode(t_acceptedBarcodeTypesIfAny);
    }
  }

  /*-----------------------------------+
  | Nested type --> Signature         |
  +-----------------------------------*/
  public static final class Signature extends SpecialIoTypeModel {
    /**
     * Signature has no parameters. Its string form is just this prefix, and fromStringIfAny
     * creates a new instance on each call.
     */
    private static final String         PREFIX__TYPE_NAME = "signature";

    /*-------------------------------------+
    | Implementation of abstract methods   |
    +-------------------------------------*/
    // Override (Object)
    public String toString() {
      return PREFIX__TYPE_NAME;
    }

    // Override (SpecialIoTypeModel)
    public void accept(Visitor i_visitor) {
      i_visitor.visitSignature(this);
    }
  }
}
