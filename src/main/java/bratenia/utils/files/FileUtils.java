package bratenia.utils.files;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.EnumSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import bratenia.utils.logging.Log;

/**
 * Helpers for file names and for finding files under folders.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    /** Returns the last element of the path (the file name), or null for a root. */
    public static Path getFileName(Path path)
    {
        return path.getFileName();
    }

    /** Returns the path without the extension of its last element, e.g. a/b.cnx gives a/b. */
    public static Path removeExtension(Path path)
    {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if(dot <= 0)
        {
            return path;
        }
        return path.resolveSibling(name.substring(0, dot));
    }

    /**
     * Finds the regular files the filter accepts under each root, descending at most maxDepth
     * levels (a root that is itself a file is checked directly). Folders that cannot be read are
     * skipped.
     *
     * @param cancelled When not null, the search stops once it answers true.
     * @param onFound When not null, is told of each file as it is found.
     * @return The files found, sorted.
     */
    public static SortedSet<Path> findFiles(Collection<Path> roots, PathMatcher filter, int maxDepth,
                                            BooleanSupplier cancelled, Consumer<Path> onFound)
    {
        SortedSet<Path> found = new TreeSet<>();
        for(Path root : roots)
        {
            try
            {
                Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), maxDepth,
                        new SimpleFileVisitor<Path>()
                {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    {
                        return cancelled != null && cancelled.getAsBoolean()
                                ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    {
                        if(attrs.isRegularFile() && filter.matches(file))
                        {
                            found.add(file);
                            if(onFound != null)
                            {
                                onFound.accept(file);
                            }
                        }
                        return cancelled != null && cancelled.getAsBoolean()
                                ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException e)
                    {
                        Log.info("cannot read " + file + ": " + e.getMessage());
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch(IOException e)
            {
                Log.info("cannot search " + root + ": " + e.getMessage());
            }
        }
        return found;
    }
}
