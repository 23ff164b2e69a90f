/*
 * Holds in memory the facts a preprocessing pass gathers about a form for later export: the
 * largest size seen for each set, choices from the definition and from the data for each element,
 * deleted-field info by xpath, which xpaths are relevant in each version, and field xpaths stored
 * per version. All state lives in plain hash maps and sets with no locking, and this class never
 * removes an entry.
 */
package com.torlatro.client.export;

import com.torlatro.commons.datasets.TypelessField;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javarosa.core.model.instance.TreeElement;

public class FormPreprocessorImpl implements FormPreprocessor {
    private final Map<TreeElement, Integer> maxDimensionMap = new HashMap<TreeElement, Integer>();
    private final Map<TreeElement, Set<String>> choicesByDefinitionMap = new HashMap<TreeElement, Set<String>>();
    private final Map<TreeElement, Set<String>> choicesInDataMap = new HashMap<TreeElement, Set<String>>();
    private final Map<String, TypelessField> deletedFieldsInfo = new HashMap<String, TypelessField>();
    private final Set<String> relevantFieldsInCurrentFormDefinition = new HashSet<String>();
    private final Map<String, String> otherVersionsXPathMap = new HashMap<String, String>();

    private Mode mode;
    private String statusDescription;
    
    /**
     * Leaves mode and statusDescription null until they are set. toString needs a mode, since it
     * calls name() on it.
     */
    protected FormPreprocessorImpl() {}
    
    public FormPreprocessorImpl(Mode mode) {
        this();
        this.mode = mode;
    }
    
    public FormPreprocessorImpl(Mode mode, String statusDescription) {
        this();
        this.mode = mode;
        this.statusDescription = statusDescription;
    }
    
    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Mode mode) {
        this.mode = mode;
    }
    
    /**
     * Keeps a running maximum: recording 3 and then 2 leaves 3, and a set never recorded starts
     * from 0.
     */
    @Override
    public void recordDimension(TreeElement set, int dim) {
        int currentDim = getMaxDimension(set);
        
        maxDimensionMap.put(set, Math.max(currentDim, dim));
    }
    
    @Override
    public int getMaxDimension(TreeElement set) {
        Integer dim = maxDimensionMap.get(set);
        
        return (dim == null) ? 0 : dim.intValue();
    }

    @Override
    public Set<String> getChoicesByDefinition(TreeElement element) {
        return choicesByDefinitionMap.get(element);
    }

    @Override
    public void setChoicesByDefinition(TreeElement element, Set<String> choices) {
        choicesByDefinitionMap.put(element, choices);
    }

    /**
     * Merges into the stored set, first creating a LinkedHashSet that keeps first-seen order and
     * drops repeats, so adding [a, b] and then [b, c] gives a, b, c. The stored set is the same
     * object that getDataChoices returns.
     */
    @Override
    public void addDataChoices(TreeElement element, List<String> choices) {
        Set<String> set = getDataChoices(element);
        if (set == null) {
            set = new LinkedHashSet<String>();
        }
        set.addAll(choices);
        choicesInDataMap.put(element, set);
    }

    @Override
    public Set<String> getDataChoices(TreeElement element) {
        return choicesInDataMap.get(element);
    }

    @Override
    public void addDeletedFieldsInfo(String xPath, TypelessField field) {
        deletedFieldsInfo.put(xPath, field);
    }

    @Override
    public void addRelevantFieldInVersion(String xPath, String version) {
        relevantFieldsInCurrentFormDefinition.add(createKey(xPath, version));
    }
    
    @Override
    public boolean isRelevantFieldInVersion(String xPath, String version) {
        return relevantFieldsInCurrentFormDefinition.contains(createKey(xPath, version));
    }

    /**
     * The first xpath stored for a field and version wins; later calls with the same key are
     * ignored.
     */
    @Override
    public void storeXPath(String fieldName, String version, String xPath) {
        String key = createKey(fieldName, version);
        if (!otherVersionsXPathMap.containsKey(key))
            otherVersionsXPathMap.put(key, xPath);
    }

    @Override
    public String getXPath(String fieldName, String version) {
        return otherVersionsXPathMap.get(createKey(fieldName, version));
    }

    /**
     * The key is the version, then @, then the field name, so version 2 and field age give 2@age.
     * A null version becomes the text null.
     */
    protected String createKey(String fieldName, String version) {
        return version + "@" + fieldName;
    }
    
    @Override
    public TypelessField getDeletedFieldsInfo(String xPath) {
        return deletedFieldsInfo.get(xPath);
    }
    
    @Override
    public String getStatusDescription() {
        return statusDescription;
    }

    @Override
    public String toString() {
        return getMode().name();
    }
}
