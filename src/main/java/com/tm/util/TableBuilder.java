/*
 * Collects table columns (caption, unit, type, data) in four parallel lists and writes them as
 * nested brace fields under "gtable{". The constructor fixes the name, dimension and auxiliary row
 * counts. Each addColumn call appends one entry to every list, and appendTo writes the header and
 * then the columns in insertion order.
 */
package com.tm.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to build a table which is serialized into a string.
 *
 */
public class TableBuilder {
    private final List<String> captions = new ArrayList<>();
    private final List<String> units = new ArrayList<>();
    private final List<String> types = new ArrayList<>();
    private final List<String> data = new ArrayList<>();
    private final String name;
    private final int dimension;
    private final int nRowsAuxStart;
    private final int nRowsAuxEnd;
    /**
     * Only addColumn changes this, so it always equals the size of each list.
     */
    private int columnCount;
    public TableBuilder(String name, int dimension, int nRowsAuxStart, int nRowsAuxEnd) {
        this.name = name;
        this.dimension = dimension;
        this.nRowsAuxStart = nRowsAuxStart;
        this.nRowsAuxEnd = nRowsAuxEnd;
        this.columnCount = 0;
    }

    public void addColumn(String caption, String unit, String type, String data) {
        columnCount++;
        captions.add(caption);
        units.add(unit);
        types.add(type);
        this.data.add(data);
    }

    public void appendTo(StringBuilder buffer) {
        buffer.append("gtable{");
        // The version is fixed at 1, and the dim field pairs dimension with column count. For
        // example, dimension 10 with 3 columns gives "dim{10,3}".
        buffer.append("v{").append(1).append("}name{")
                .append(name).append("}dim{").append(dimension).append(",").append(columnCount).append("}");
        buffer.append("nRowsAuxStart{").append(nRowsAuxStart).append("}");
        buffer.append("nRowsAuxEnd{").append(nRowsAuxEnd).append("}");

        for (int i = 0; i < columnCount; ++i) {
            // Columns are numbered from 0, such as col0{caption{..}unit{..}type{..}data{..}}, and
            // the values are appended as given.
            buffer.append("col").append(i).append("{")
                    .append("caption{").append(captions.get(i)).append("}")
                    .append("unit{").append(units.get(i)).append("}")
                    .append("type{").append(types.get(i)).append("}")
                    .append("data{").append(data.get(i))
                    .append("}}");
        }
        buffer.append("}");
    }
}
