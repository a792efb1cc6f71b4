package com.prideren.hybrid.appmodule.model;

import java.util.ArrayList;

/**
 * A category of the module list and its modules.
 */
public class AppCategory {

    public String categoryId;
    public ArrayList<AppModule> categoryList;
}
