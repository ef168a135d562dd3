/*
 * Stand-in for ZBar's net.sourceforge.zbar.SymbolSet (a native library served nowhere), with only
 * what AndroidScanner calls: the symbols of one scan, in the order they were found.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
