/*
 * Spring Data repository for MaterializationJob keyed by job id, adding paged JPQL queries that
 * return only the jobs a given user may see. The filter mirrors MaterializationJob.authorizeUser.
 * A job with no users, groups or roles is visible to all. Otherwise the username must be in its
 * users list, or one of the caller's groups or roles must appear in the job's matching list.
 */
package ai.ontopic.server.models;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface MaterializationJobRepository extends CrudRepository<MaterializationJob, String>, PagingAndSortingRepository<MaterializationJob, String> {

    @Query("select j from MaterializationJob j where " +
            "  (j.users is empty AND j.groups is empty AND j.roles is empty) " +
            " OR " +
            "  (" +
            "    :username member of j.users " +
            "  OR EXISTS (SELECT g from j.groups g where g in :groups) " +
            "  OR EXISTS (SELECT r from j.roles r where r in :roles)" +
            ")")
    Page<MaterializationJob> findAllByUserInfo(@Param("username") String username,
                                               @Param("groups") List<String> groups,
                                               @Param("roles") List<String> roles,
                                               Pageable pageable);

    /**
     * Same visibility rule restricted to one project. The outer parentheses make the project
     * condition apply to both the open-job branch and the membership branch; without them, open
     * jobs from other projects would also match.
     */
    @Query("select j from MaterializationJob j where j.projectId = :projectId AND (" +
            "  (j.users is empty AND j.groups is empty AND j.roles is empty) " +
            " OR " +
            "  (" +
            "    :username member of j.users " +
            "  OR EXISTS (SELECT g from j.groups g where g in :groups) " +
            "  OR EXISTS (SELECT r from j.roles r where r in :roles)" +
            "))")
    Page<MaterializationJob> findAllByProjectIdAndUserInfo(@Param("projectId") String projectId,
                                                           @Param("username") String username,
                                                           @Param("groups") List<String> groups,
                                                           @Param("roles") List<String> roles,
                                                           Pageable pageable);
}
