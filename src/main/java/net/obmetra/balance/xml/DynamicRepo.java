/*
 * Models the valve catalogue parsed from XML as a tree of manufacturers, their models and each
 * model's size entries, whose value text Dynamic.init splits into parallel arrays. getManufactures
 * returns the manufacturers that have at least one model with entries, links each model and entry
 * to its parent and moves the app's own producer to the front. The static helpers and
 * findDynamicByValve walk that tree by exact name matches through lazy Guava views.
 */
package net.obmetra.balance.xml;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalanceApp;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "manufactures", strict = false)
public class DynamicRepo
{
    @Root(strict = false)
    public static class Dynamic implements Serializable
    {
        /**
         * Not read from XML; assigned by DynamicRepo.getManufactures and null until that runs.
         */
        private Model parent;

        @Attribute
        public String name;

        @Attribute
        public String flow_unit;

        @Attribute
        public String dp_unit;

        public Model getParent()
        {
            return parent;
        }

        /**
         * Parallel arrays filled by init; index i in each of the three belongs to the same value
         * entry.
         */
        public double[] flow;
        public double[] kv;
        public double[] dpmin;

        /**
         * Raw element text: entries separated by semicolons, each made of three numbers joined by
         * '='.
         */
        @Text
        String values;

        /**
         * Splits values into entries, e.g. "1=2=3; 4=5=6" gives flow {1,4}, kv {2,5} and dpmin
         * {3,6}. The arrays are sized by the count of all entries, so an entry without exactly
         * three parts is skipped and leaves a 0.0 at the end of each array; a part that is not a
         * number throws NumberFormatException.
         */
        public void init()
        {
            Iterable<String> split = Splitter.on(";").omitEmptyStrings().trimResults().split(values);
            int count = Iterables.size(split);
            flow = new double[count];
            kv = new double[count];
            dpmin = new double[count];
            int i = 0;
            for (String str : split)
            {
                String[] s = str.split("=");
                if (s.length != 3)
                    continue;
                flow[i] = Double.valueOf(s[0]);
                kv[i] = Double.valueOf(s[1]);
                dpmin[i] = Double.valueOf(s[2]);
                i++;
            }
        }

        @Override
        public String toString()
        {
            return name;
        }

    }

    @Root(strict = false)
    public static class Model implements Serializable
    {
        /**
         * Assigned in getManufactures, like Dynamic.parent.
         */
        private Manufacture parent;

        public Manufacture getParent()
        {
            return parent;
        }

        /**
         * Optional inline list; an empty list is what makes getManufactures drop a manufacturer.
         */
        @ElementList(inline = true, required = false)
        List<Dynamic> dynamic = new ArrayList<Dynamic>();

        @Attribute
        public String name;

        public List<Dynamic> getDynamic()
        {
            return dynamic;
        }

        @Override
        public String toString()
        {
            return name;
        }

        /**
         * Combines the name with the child list, so the hash changes whenever that list is
         * modified.
         */
        @Override
        public int hashCode()
        {
            return Objects.hashCode(name, dynamic);
        }
    }

    @Root(strict = false)
    public static class Manufacture implements Serializable
    {
        @Attribute
        public String name;

        @ElementList(inline = true)
        List<Model> model;

        public List<Model> getModels()
        {
            return model;
        }

        @Override
        public String toString()
        {
            return name;
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(name, model);
        }
    }

    @ElementList(inline = true)
    List<Manufacture> manufactures;

    /**
     * Builds a new list on each call, but writes parent links into the shared Model and Dynamic
     * objects, so code that calls getParent must obtain its entries through this method.
     */
    public List<Manufacture> getManufactures()
    {
        // Keep only manufacturers that have at least one model with dynamic data
        List<Manufacture> result = Lists.newArrayList(Collections2.filter(manufactures,
                new Predicate<Manufacture>()
                {
                    @Override
                    public boolean apply(Manufacture manu)
                    {
                        return Collections2.filter(manu.model,
                                new Predicate<Model>()
                                {

                                    @Override
                                    public boolean apply(Model model)
                                    {
                                        return model.dynamic != null && model.dynamic.size() > 0;
                                    }
                                }).size() > 0;
                    }
                }));
        // Only kept manufacturers are linked; a model without entries still gets its parent, but
        // has no entries to link.
        for (Manufacture manu : result)
            for (Model model : manu.model)
            {
                model.parent = manu;
                if (model.dynamic == null)
                    continue;
                for (Dynamic dyn : model.dynamic)
                    dyn.parent = model;
            }
        // Move the app's own producer to the top of the list
        String producer = BalanceApp.getAppContext().getString(R.string.producer_name);
        // index ends on the first match, e.g. [A, B, P] with P matching the producer name gives
        // index 2 and the order [P, A, B]; with no match the order is unchanged.
        int index = -1;
        boolean found = false;
        for (Manufacture manu: result)
        {
            index++;
            if (manu.toString().equals(producer))
            {
                found = true;                
                break;
            }
        }
        
        if (found)
        {
            Manufacture t = result.get(index);
            result.remove(index);
            result.add(0, t);
        }
        
        return result;
    }

    /**
     * Returns a lazy view of the models of every manufacturer whose name equals val exactly; the
     * filter runs again each time the view is iterated.
     */
    public static Iterable<Model> getModels(Iterable<Manufacture> list, final String val)
    {
        return FluentIterable.from(list)
                .filter(new Predicate<Manufacture>()
                {
                    @Override
                    public boolean apply(Manufacture obj)
                    {
                        return obj.name.equals(val);
                    }
                })
                .transformAndConcat(new Function<Manufacture, Iterable<Model>>()
                {
                    @Override
                    public Iterable<Model> apply(Manufacture obj)
                    {
                        return obj.model;
                    }
                });
    }

    /**
     * A lazy view of the dynamic entries of models named val.
     */
    public static Iterable<Dynamic> getDynamic(Iterable<Model> models, final String val)
    {
        return FluentIterable.from(models)
                .filter(new Predicate<Model>()
                {
                    @Override
                    public boolean apply(Model obj)
                    {
                        return obj.name.equals(val);
                    }
                })
                .transformAndConcat(new Function<Model, Iterable<Dynamic>>()
                {
                    @Override
                    public Iterable<Dynamic> apply(Model obj)
                    {
                        return obj.dynamic;
                    }
                });
    }

    /**
     * Matches the valve's manufacturer, model and size names in that order and returns the first
     * hit or null. It compares with getManufacturer, not the asterix variant, and goes through
     * getManufactures, so a found entry has its parent links set.
     */
    public Dynamic findDynamicByValve(final ValveData vd)
    {
        return FluentIterable.from(getManufactures())
                .filter(new Predicate<Manufacture>()
                {
                    @Override
                    public boolean apply(Manufacture manufacture)
                    {
                        return manufacture.name.equals(vd.getManufacturer());
                    }
                })
                .transformAndConcat(new Function<Manufacture, Iterable<Model>>()
                {
                    @Override
                    public Iterable<Model> apply(Manufacture m)
                    {
                        return m.model;
                    }
                })
                .filter(new Predicate<Model>()
                {
                    @Override
                    public boolean apply(Model model)
                    {
                        return model.name.equals(vd.getModel());
                    }
                })
                .transformAndConcat(new Function<Model, Iterable<Dynamic>>()
                {
                    @Override
                    public Iterable<Dynamic> apply(Model m)
                    {
                        return m.dynamic;
                    }
                })
                .filter(new Predicate<Dynamic>()
                {
                    @Override
                    public boolean apply(Dynamic dynamic)
                    {
                        return dynamic.name.equals(vd.getSize());
                    }
                }).first().orNull();
    }

}
