/*
 * Accepts a path when the lowercased last element of the path matches any of the glob patterns
 * given at construction. Each pattern is lowercased once and compiled into a matcher, so case is
 * ignored on both sides.
 */
package bratenia.utils.files;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Accepts a path whose file name matches any of a set of glob patterns such as "*.cnx", ignoring
 * case.
 */
public class PatternPathMatcher implements PathMatcher
{
    private final List<PathMatcher> matchers = new ArrayList<>();

    public PatternPathMatcher(String... patterns)
    {
        for(String pattern : patterns)
        {
            // Lowercasing the pattern too lets "*.CNX" match "s1.Cnx". With no patterns the list
            // stays empty and matches answers false for every path.
            matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern.toLowerCase(Locale.ROOT)));
        }
    }

    @Override
    public boolean matches(Path path)
    {
        Path name = path.getFileName();
        // A root such as "/" has no file name, so it is never accepted.
        if(name == null)
        {
            return false;
        }
        // Only the lowercased file name is tested, so folders above it cannot affect the match.
        Path lowerName = Paths.get(name.toString().toLowerCase(Locale.ROOT));
        for(PathMatcher matcher : matchers)
        {
            if(matcher.matches(lowerName))
            {
                return true;
            }
        }
        return false;
    }
}
