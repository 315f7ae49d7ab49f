/*
 * Implements the generic EC2 operations on the AWS SDK v2 client. Each public method checks its
 * arguments, builds one SDK request, sends it through the Ec2Client returned by getClient, and
 * maps the response into the project's own model objects. The client lives in a volatile field:
 * initialize fills it from the region, the shared HTTP client and the credentials, and cleanup or
 * close shut it and reset it to null. Failures surface in two styles: the instance, image and
 * security-group methods wrap them in a RuntimeException with a message, while the key pair,
 * address, VPC, subnet, tag and launch methods pass them to a shared exception normalizer.
 * runInstances calls createTags and, if tagging fails, terminateInstances; validateRunInstances
 * sends the same launch request as a dry run and reports the outcome as a result instead of
 * throwing.
 */
package com.dalvinia.cloud.abstraction.v2;

import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.Ec2Operations;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.Ec2ClientBuilder;
import software.amazon.awssdk.services.ec2.model.AssociateAddressRequest;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageRequest;
import software.amazon.awssdk.services.ec2.model.CreateImageResponse;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DeleteKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.DeregisterImageRequest;
import software.amazon.awssdk.services.ec2.model.DescribeAddressesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeAddressesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeImagesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeImagesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVpcsResponse;
import software.amazon.awssdk.services.ec2.model.Ec2Exception;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.RebootInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.ResourceType;
import software.amazon.awssdk.services.ec2.model.RevokeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.RunInstancesResponse;
import software.amazon.awssdk.services.ec2.model.SecurityGroup;
import software.amazon.awssdk.services.ec2.model.ShutdownBehavior;
import software.amazon.awssdk.services.ec2.model.StartInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StartInstancesResponse;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;
import software.amazon.awssdk.services.ec2.model.StopInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TagSpecification;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesResponse;
import software.amazon.awssdk.services.ec2.model.UserIdGroupPair;

/**
 * EC2 Operations adapter on the AWS SDK V2.
 *
 * All EC2-specific implementation details are encapsulated here behind the
 * generic Ec2Operations interface.
 *
 * This adapter creates its SDK client lazily on first use,
 * not in the constructor.
 */
public class Ec2V2Adapter extends BaseV2Adapter implements Ec2Operations {

    private static final String SERVICE_NAME = "EC2";

    /**
     * Holds null until initialize assigns a built client, and null again after cleanup or close.
     * It is volatile so a client assigned on one thread is visible to other threads that read it
     * through getClient.
     */
    private volatile Ec2Client ec2Client;

    /**
     * One normalizer per adapter, used only by normalizeException. The methods that wrap failures
     * in a plain RuntimeException never reach it.
     */
    private final AwsV2ExceptionNormalizer exceptionNormalizer = new AwsV2ExceptionNormalizer();

    /**
     * Supplies no credentials object. initialize falls back to the SDK default credential chain
     * whenever the inherited credentials field, or its access key, is null.
     */
    public Ec2V2Adapter(String region) {
        super(region);
    }

    /**
     * Wraps the key pair in AwsCredentials so that initialize builds a static provider from it. A
     * null access key still leads to the default chain.
     */
    public Ec2V2Adapter(String accessKey, String secretKey, String region) {
        super(region, new AwsCredentials(accessKey, secretKey));
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Builds the client from the inherited region string and the shared HTTP client. Region.of
     * accepts any string, so a misspelled region is not rejected at this point.
     */
    @Override
    protected void initialize() {
        // Create client with only the configuration we need for EC2
        Ec2ClientBuilder builder = Ec2Client.builder()
            .region(Region.of(region));

        // Use the shared HTTP client
        builder.httpClient(getHttpClient());

        // Configure credentials if provided
        if (credentials != null && credentials.getAccessKey() != null) {
            // Static credentials are used only when both the credentials object and its access key
            // are non-null; only the access key is tested. Otherwise the SDK default chain is
            // searched when a request needs credentials: environment, system properties, profile
            // files, then instance role.
            builder.credentialsProvider(StaticCredentialsProvider.create(
                AwsBasicCredentials.create(credentials.getAccessKey(), credentials.getSecretKey())
            ));
        } else {
            // Use default credential chain
            builder.credentialsProvider(DefaultCredentialsProvider.create());
        }

        // The field is assigned only after the builder is fully configured, so a reader of the
        // volatile field sees either no client or a finished one.
        this.ec2Client = builder.build();
    }

    @Override
    protected void cleanup() {
        // The null check makes a repeated call do nothing. Clearing the field after close means
        // later reads do not see the closed client.
        if (ec2Client != null) {
            ec2Client.close();
            ec2Client = null;
        }
    }

    /**
     * Every SDK call in this class goes through here. It calls ensureInitialized before reading
     * the field, so the client is read only after the inherited initialization step has run.
     */
    private Ec2Client getClient() {
        ensureInitialized();
        return ec2Client;
    }

    // ========== EC2-Specific Implementation ==========

    @Override
    public List<Ec2Instance> describeInstances(InstanceFilter filter) {
        // Returns every instance from all reservations in the response, flattened into one list; a
        // null filter sends an unfiltered request. Any failure, including one from getClient,
        // becomes a RuntimeException whose message starts with "Failed to describe instances".
        try {
            DescribeInstancesRequest.Builder requestBuilder = DescribeInstancesRequest.builder();

            // Apply filters specific to EC2 SDK
            if (filter != null) {
                // Instance IDs are sent only when present. IDs and filters can be combined, and
                // EC2 then returns only instances that match both.
                if (filter.getInstanceIds() != null && !filter.getInstanceIds().isEmpty()) {
                    requestBuilder.instanceIds(filter.getInstanceIds());
                }

                // EC2 ANDs separate filters and ORs the values inside one filter. Example: states
                // [RUNNING, STOPPED] and tags {env: [prod, dev]} give instance-state-name in
                // (running, stopped) and tag:env in (prod, dev).
                List<Filter> filters = new ArrayList<>();

                // State filter
                if (filter.getStates() != null && !filter.getStates().isEmpty()) {
                    // Each generic state becomes its lowercase EC2 name through
                    // convertInstanceStateToString; for example, SHUTTING_DOWN becomes
                    // "shutting-down".
                    List<String> stateNames = filter.getStates().stream()
                        .map(this::convertInstanceStateToString)
                        .collect(Collectors.toList());
                    filters.add(Filter.builder()
                        .name("instance-state-name")
                        .values(stateNames)
                        .build());
                }

                // Tag filters
                if (filter.getTags() != null && !filter.getTags().isEmpty()) {
                    // One filter is built per tag key, named tag:<key>. Every key must therefore
                    // match, while any of the listed values for a key is enough.
                    for (Map.Entry<String, List<String>> tag : filter.getTags().entrySet()) {
                        filters.add(Filter.builder()
                            .name("tag:" + tag.getKey())
                            .values(tag.getValue())
                            .build());
                    }
                }

                // Filters are set only when at least one was built, so a filter object with
                // neither states nor tags adds nothing to the request.
                if (!filters.isEmpty()) {
                    requestBuilder.filters(filters);
                }
            }

            DescribeInstancesResponse response = getClient().describeInstances(requestBuilder.build());

            // Convert SDK-specific instances to generic model
            List<Ec2Instance> instances = new ArrayList<>();
            // EC2 groups instances by reservation, one reservation per launch request. The nested
            // loops flatten them in response order.
            for (Reservation reservation : response.reservations()) {
                for (Instance instance : reservation.instances()) {
                    instances.add(convertToEc2Instance(instance));
                }
            }

            return instances;

        } catch (Exception e) {
            throw new RuntimeException("Failed to describe instances: " + e.getMessage(), e);
        }
    }

    @Override
    public void startInstances(List<String> instanceIds) {
        // The argument check sits before the try block, so IllegalArgumentException reaches the
        // caller unwrapped instead of being turned into the generic RuntimeException.
        if (instanceIds == null || instanceIds.isEmpty()) {
            throw new IllegalArgumentException("Instance IDs cannot be null or empty");
        }

        try {
            StartInstancesRequest request = StartInstancesRequest.builder()
                .instanceIds(instanceIds)
                .build();

            // The response lists state changes for the requested instances, and each one is
            // printed to standard output. The SDK enums print their wire values, e.g. "Instance
            // i-1 state changed from stopped to pending".
            StartInstancesResponse response = getClient().startInstances(request);

            // Log state changes
            for (software.amazon.awssdk.services.ec2.model.InstanceStateChange stateChange :
                    response.startingInstances()) {
                System.out.println("Instance " + stateChange.instanceId() +
                    " state changed from " + stateChange.previousState().name() +
                    " to " + stateChange.currentState().name());
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to start instances: " + e.getMessage(), e);
        }
    }

    @Override
    public void stopInstances(List<String> instanceIds) {
        // As in startInstances, the check sits outside the try, so a null or empty list fails fast
        // with IllegalArgumentException and no request is sent.
        if (instanceIds == null || instanceIds.isEmpty()) {
            throw new IllegalArgumentException("Instance IDs cannot be null or empty");
        }

        try {
            StopInstancesRequest request = StopInstancesRequest.builder()
                .instanceIds(instanceIds)
                .build();

            // Each entry of stoppingInstances is printed the same way, for example running to
            // stopping.
            StopInstancesResponse response = getClient().stopInstances(request);

            // Log state changes
            for (software.amazon.awssdk.services.ec2.model.InstanceStateChange stateChange :
                    response.stoppingInstances()) {
                System.out.println("Instance " + stateChange.instanceId() +
                    " state changed from " + stateChange.previousState().name() +
                    " to " + stateChange.currentState().name());
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to stop instances: " + e.getMessage(), e);
        }
    }

    @Override
    public void terminateInstances(List<String> instanceIds) {
        // Same fail-fast check as startInstances. runInstances also calls this method to remove
        // instances it could not tag, so that path can end here with IllegalArgumentException only
        // if the instance list is empty, which runInstances rules out.
        if (instanceIds == null || instanceIds.isEmpty()) {
            throw new IllegalArgumentException("Instance IDs cannot be null or empty");
        }

        try {
            TerminateInstancesRequest request = TerminateInstancesRequest.builder()
                .instanceIds(instanceIds)
                .build();

            // terminatingInstances reports transitions such as running to shutting-down, printed
            // in the same format as the start and stop methods.
            TerminateInstancesResponse response = getClient().terminateInstances(request);

            // Log state changes
            for (software.amazon.awssdk.services.ec2.model.InstanceStateChange stateChange :
                    response.terminatingInstances()) {
                System.out.println("Instance " + stateChange.instanceId() +
                    " state changed from " + stateChange.previousState().name() +
                    " to " + stateChange.currentState().name());
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to terminate instances: " + e.getMessage(), e);
        }
    }

    @Override
    public void rebootInstances(List<String> instanceIds) {
        if (instanceIds == null || instanceIds.isEmpty()) {
            throw new IllegalArgumentException("Instance IDs cannot be null or empty");
        }

        try {
            RebootInstancesRequest request = RebootInstancesRequest.builder()
                .instanceIds(instanceIds)
                .build();

            // The reboot response carries no per-instance state, so nothing is logged. Returning
            // normally means only that EC2 accepted the request.
            getClient().rebootInstances(request);

        } catch (Exception e) {
            throw new RuntimeException("Failed to reboot instances: " + e.getMessage(), e);
        }
    }

    @Override
    public List<AmiInfo> describeImages(ImageFilter filter) {
        // Unlike describeInstances, each tag filter here carries exactly one value. Example: tags
        // {env: prod, team: web} require both tag:env=prod and tag:team=web. A null filter sends
        // an unfiltered request.
        try {
            DescribeImagesRequest.Builder requestBuilder = DescribeImagesRequest.builder();

            // Apply filters specific to EC2 SDK
            if (filter != null) {
                if (filter.getImageIds() != null && !filter.getImageIds().isEmpty()) {
                    requestBuilder.imageIds(filter.getImageIds());
                }

                // Owners take account IDs or aliases such as self or amazon. Without any owner, ID
                // or tag restriction, EC2 returns every image the account can see, including
                // public ones.
                if (filter.getOwners() != null && !filter.getOwners().isEmpty()) {
                    requestBuilder.owners(filter.getOwners());
                }

                if (filter.getTags() != null && !filter.getTags().isEmpty()) {
                    List<Filter> filters = new ArrayList<>();
                    for (Map.Entry<String, String> tag : filter.getTags().entrySet()) {
                        filters.add(Filter.builder()
                            .name("tag:" + tag.getKey())
                            .values(tag.getValue())
                            .build());
                    }
                    requestBuilder.filters(filters);
                }
            }

            // Images keep the API's order. Creation dates are parsed in convertToAmiInfo, so one
            // unparsable date fails the whole call with the wrapped "Failed to describe images"
            // message.
            DescribeImagesResponse response = getClient().describeImages(requestBuilder.build());

            // Convert SDK-specific images to generic model
            return response.images().stream()
                .map(this::convertToAmiInfo)
                .collect(Collectors.toList());

        } catch (Exception e) {
            throw new RuntimeException("Failed to describe images: " + e.getMessage(), e);
        }
    }

    @Override
    public String createImage(String instanceId, String imageName) {
        // Both arguments are checked outside the try, so bad input raises IllegalArgumentException
        // directly and no request is made.
        if (instanceId == null || instanceId.isEmpty()) {
            throw new IllegalArgumentException("Instance ID cannot be null or empty");
        }
        if (imageName == null || imageName.isEmpty()) {
            throw new IllegalArgumentException("Image name cannot be null or empty");
        }

        try {
            // noReboot(true) leaves the instance running while the image is taken. The description
            // embeds Instant.now() in ISO-8601 form. EC2 requires image names to be unique per
            // account and region, so reusing a name fails here.
            CreateImageRequest request = CreateImageRequest.builder()
                .instanceId(instanceId)
                .name(imageName)
                .description("Created by V2 Adapter at " + Instant.now())
                .noReboot(true) // Don't reboot the instance
                .build();

            CreateImageResponse response = getClient().createImage(request);
            // The new image ID comes back at once, while the image itself may still be pending;
            // describeImages reports its progress through the AmiInfo state.
            return response.imageId();

        } catch (Exception e) {
            throw new RuntimeException("Failed to create image: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteImage(String imageId) {
        if (imageId == null || imageId.isEmpty()) {
            throw new IllegalArgumentException("Image ID cannot be null or empty");
        }

        try {
            // Deregistering removes only the image registration. The snapshots behind it are not
            // deleted by this call.
            DeregisterImageRequest request = DeregisterImageRequest.builder()
                .imageId(imageId)
                .build();

            getClient().deregisterImage(request);

        } catch (Exception e) {
            throw new RuntimeException("Failed to delete image: " + e.getMessage(), e);
        }
    }

    @Override
    public String createSecurityGroup(SecurityGroupSpec spec) {
        // EC2 requires both a name and a description, hence the checks. vpcId and tags are
        // optional.
        if (spec == null) {
            throw new IllegalArgumentException("Security group spec cannot be null");
        }
        if (spec.getGroupName() == null || spec.getGroupName().isEmpty()) {
            throw new IllegalArgumentException("Security group name cannot be null or empty");
        }
        if (spec.getDescription() == null || spec.getDescription().isEmpty()) {
            throw new IllegalArgumentException("Security group description cannot be null or empty");
        }

        try {
            CreateSecurityGroupRequest.Builder requestBuilder = CreateSecurityGroupRequest.builder()
                .groupName(spec.getGroupName())
                .description(spec.getDescription());

            // Without a vpcId, EC2 creates the group in the region's default VPC.
            if (spec.getVpcId() != null && !spec.getVpcId().isEmpty()) {
                requestBuilder.vpcId(spec.getVpcId());
            }

            if (spec.getTags() != null && !spec.getTags().isEmpty()) {
                List<TagSpecification> tagSpecs = new ArrayList<>();
                // Tags are attached in the create call itself through a SECURITY_GROUP tag
                // specification, so the group never exists untagged. Example: tags {env: prod}
                // become one Tag with key env and value prod.
                tagSpecs.add(TagSpecification.builder()
                    .resourceType(ResourceType.SECURITY_GROUP)
                    .tags(spec.getTags().entrySet().stream()
                        .map(e -> Tag.builder().key(e.getKey()).value(e.getValue()).build())
                        .collect(Collectors.toList()))
                    .build());
                requestBuilder.tagSpecifications(tagSpecs);
            }

            CreateSecurityGroupResponse response = getClient().createSecurityGroup(requestBuilder.build());
            // Returns the new group's ID, which is the identifier that deleteSecurityGroup,
            // authorizeIngress and revokeIngress take.
            return response.groupId();

        } catch (Exception e) {
            throw new RuntimeException("Failed to create security group: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteSecurityGroup(String groupId) {
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Security group ID cannot be null or empty");
        }

        try {
            DeleteSecurityGroupRequest request = DeleteSecurityGroupRequest.builder()
                .groupId(groupId)
                .build();

            // EC2 rejects deleting a group that is still referenced, for example by an instance.
            // That error is wrapped like any other failure.
            getClient().deleteSecurityGroup(request);

        } catch (Exception e) {
            throw new RuntimeException("Failed to delete security group: " + e.getMessage(), e);
        }
    }

    @Override
    public void authorizeIngress(String groupId, IngressRule rule) {
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Security group ID cannot be null or empty");
        }
        if (rule == null) {
            throw new IllegalArgumentException("Ingress rule cannot be null");
        }

        try {
            IpPermission.Builder ipPermBuilder = IpPermission.builder()
                .ipProtocol(rule.getProtocol())
                .fromPort(rule.getFromPort())
                .toPort(rule.getToPort());

            // A CIDR source and a source group may both be given. Both are attached to the same
            // permission, which yields one rule per source.
            if (rule.getSourceIp() != null && !rule.getSourceIp().isEmpty()) {
                ipPermBuilder.ipRanges(IpRange.builder()
                    .cidrIp(rule.getSourceIp())
                    .build());
            }

            if (rule.getSourceSecurityGroup() != null && !rule.getSourceSecurityGroup().isEmpty()) {
                ipPermBuilder.userIdGroupPairs(UserIdGroupPair.builder()
                    .groupId(rule.getSourceSecurityGroup())
                    .build());
            }

            AuthorizeSecurityGroupIngressRequest request = AuthorizeSecurityGroupIngressRequest.builder()
                .groupId(groupId)
                .ipPermissions(ipPermBuilder.build())
                .build();

            // EC2 refuses to add a rule identical to an existing one, so calling this twice with
            // the same rule fails the second time with a wrapped error.
            getClient().authorizeSecurityGroupIngress(request);

        } catch (Exception e) {
            throw new RuntimeException("Failed to authorize ingress: " + e.getMessage(), e);
        }
    }

    @Override
    public void revokeIngress(String groupId, IngressRule rule) {
        if (groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("Security group ID cannot be null or empty");
        }
        if (rule == null) {
            throw new IllegalArgumentException("Ingress rule cannot be null");
        }

        try {
            // The permission is built exactly as in authorizeIngress, because EC2 revokes the rule
            // matching these protocol, port and source values; the two methods must stay in step.
            IpPermission.Builder ipPermBuilder = IpPermission.builder()
                .ipProtocol(rule.getProtocol())
                .fromPort(rule.getFromPort())
                .toPort(rule.getToPort());

            if (rule.getSourceIp() != null && !rule.getSourceIp().isEmpty()) {
                ipPermBuilder.ipRanges(IpRange.builder()
                    .cidrIp(rule.getSourceIp())
                    .build());
            }

            if (rule.getSourceSecurityGroup() != null && !rule.getSourceSecurityGroup().isEmpty()) {
                ipPermBuilder.userIdGroupPairs(UserIdGroupPair.builder()
                    .groupId(rule.getSourceSecurityGroup())
                    .build());
            }

            RevokeSecurityGroupIngressRequest request = RevokeSecurityGroupIngressRequest.builder()
                .groupId(groupId)
                .ipPermissions(ipPermBuilder.build())
                .build();

            getClient().revokeSecurityGroupIngress(request);

        } catch (Exception e) {
            throw new RuntimeException("Failed to revoke ingress: " + e.getMessage(), e);
        }
    }

    // ========== Conversion Methods ==========
    // Convert SDK-specific models to generic models

    private Ec2Instance convertToEc2Instance(Instance instance) {
        // Copies fields straight across. Nullable SDK values stay null; for example,
        // publicIpAddress is absent for a stopped instance.
        Ec2Instance ec2Instance = new Ec2Instance();
        ec2Instance.setInstanceId(instance.instanceId());
        ec2Instance.setInstanceType(instance.instanceTypeAsString());
        ec2Instance.setState(convertInstanceState(instance.state()));
        ec2Instance.setPrivateIpAddress(instance.privateIpAddress());
        ec2Instance.setPublicIpAddress(instance.publicIpAddress());
        ec2Instance.setLaunchTime(instance.launchTime());
        // placement is guarded because the availability zone is read from inside it; without
        // placement the zone is null.
        ec2Instance.setAvailabilityZone(instance.placement() != null ?
            instance.placement().availabilityZone() : null);
        ec2Instance.setPublicDnsName(instance.publicDnsName());
        ec2Instance.setPrivateDnsName(instance.privateDnsName());
        ec2Instance.setImageId(instance.imageId());
        ec2Instance.setVpcId(instance.vpcId());
        ec2Instance.setSubnetId(instance.subnetId());
        ec2Instance.setClientToken(instance.clientToken());

        // Convert tags
        if (instance.tags() != null && !instance.tags().isEmpty()) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : instance.tags()) {
                tags.put(tag.key(), tag.value());
            }
            ec2Instance.setTags(tags);
        }

        return ec2Instance;
    }

    private AmiInfo convertToAmiInfo(Image image) {
        AmiInfo amiInfo = new AmiInfo();
        amiInfo.setImageId(image.imageId());
        amiInfo.setName(image.name());
        amiInfo.setDescription(image.description());
        amiInfo.setOwnerId(image.ownerId());
        // creationDate arrives as an ISO-8601 string. Instant.parse turns it into an Instant and
        // throws DateTimeParseException on any other format, which fails the enclosing
        // describeImages call.
        amiInfo.setCreationDate(image.creationDate() != null ?
            Instant.parse(image.creationDate()) : null);
        amiInfo.setPlatform(image.platformAsString());
        amiInfo.setVirtualizationType(image.virtualizationTypeAsString());
        amiInfo.setRootDeviceType(image.rootDeviceTypeAsString());
        // Boolean.TRUE.equals treats a missing flag as false instead of unboxing a null.
        amiInfo.setPublic(Boolean.TRUE.equals(image.publicLaunchPermissions()));
        amiInfo.setState(image.stateAsString());
        amiInfo.setArchitecture(image.architectureAsString());

        // Convert tags
        if (image.tags() != null && !image.tags().isEmpty()) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : image.tags()) {
                tags.put(tag.key(), tag.value());
            }
            amiInfo.setTags(tags);
        }

        return amiInfo;
    }

    /**
     * Maps EC2's lowercase state names to the generic enum. Example: the name running gives
     * RUNNING; a null state, or any name not listed, gives UNKNOWN.
     */
    private Ec2Instance.InstanceState convertInstanceState(software.amazon.awssdk.services.ec2.model.InstanceState state) {
        if (state == null) {
            return Ec2Instance.InstanceState.UNKNOWN;
        }

        switch (state.name().toString()) {
            case "pending":
                return Ec2Instance.InstanceState.PENDING;
            case "running":
                return Ec2Instance.InstanceState.RUNNING;
            case "stopping":
                return Ec2Instance.InstanceState.STOPPING;
            case "stopped":
                return Ec2Instance.InstanceState.STOPPED;
            case "terminating":
                return Ec2Instance.InstanceState.TERMINATING;
            case "terminated":
                return Ec2Instance.InstanceState.TERMINATED;
            case "shutting-down":
                return Ec2Instance.InstanceState.SHUTTING_DOWN;
            case "rebooting":
                return Ec2Instance.InstanceState.REBOOTING;
            default:
                return Ec2Instance.InstanceState.UNKNOWN;
        }
    }

    /**
     * Reverse of convertInstanceState, used to build the instance-state-name filter. Any constant
     * without a case, such as UNKNOWN, gives "unknown".
     */
    private String convertInstanceStateToString(Ec2Instance.InstanceState state) {
        switch (state) {
            case PENDING:
                return "pending";
            case RUNNING:
                return "running";
            case STOPPING:
                return "stopping";
            case STOPPED:
                return "stopped";
            case TERMINATED:
                return "terminated";
            case SHUTTING_DOWN:
                return "shutting-down";
            case REBOOTING:
                return "rebooting";
            default:
                return "unknown";
        }
    }

    @Override
    public int getMaxInstances() {
        return 750;
    }

    @Override
    public List<KeyPairInfo> describeKeyPairs() {
        // Lists every key pair in the region with no filter. From here on, failures go through
        // normalizeException instead of the message-wrapping used by the methods above.
        try {
            DescribeKeyPairsRequest request = DescribeKeyPairsRequest.builder().build();
            DescribeKeyPairsResponse response = getClient().describeKeyPairs(request);

            return response.keyPairs().stream()
                .map(this::convertKeyPairInfo)
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw normalizeException(e, "Failed to describe key pairs");
        }
    }

    @Override
    public String createKeyPair(String keyName) {
        try {
            CreateKeyPairRequest request = CreateKeyPairRequest.builder()
                .keyName(keyName)
                .build();

            // keyMaterial is the private key. EC2 returns it only in this response and keeps no
            // copy, so the caller must store it.
            CreateKeyPairResponse response = getClient().createKeyPair(request);
            return response.keyMaterial();
        } catch (Exception e) {
            throw normalizeException(e, "Failed to create key pair: " + keyName);
        }
    }

    @Override
    public void deleteKeyPair(String keyName) {
        try {
            DeleteKeyPairRequest request = DeleteKeyPairRequest.builder()
                .keyName(keyName)
                .build();

            // Deletes the key pair only in EC2; instances already launched with it keep their
            // installed public key.
            getClient().deleteKeyPair(request);
        } catch (Exception e) {
            throw normalizeException(e, "Failed to delete key pair: " + keyName);
        }
    }

    @Override
    public List<SecurityGroupInfo> describeSecurityGroups(SecurityGroupFilter filter) {
        try {
            DescribeSecurityGroupsRequest.Builder requestBuilder =
                DescribeSecurityGroupsRequest.builder();

            // Group IDs, group names and the vpc-id filter can all be set together, and EC2
            // returns only groups matching each of them. A null filter lists every group.
            if (filter != null) {
                if (filter.getGroupIds() != null && !filter.getGroupIds().isEmpty()) {
                    requestBuilder.groupIds(filter.getGroupIds());
                }
                if (filter.getGroupNames() != null && !filter.getGroupNames().isEmpty()) {
                    requestBuilder.groupNames(filter.getGroupNames());
                }
                if (filter.getVpcId() != null && !filter.getVpcId().isEmpty()) {
                    requestBuilder.filters(Filter.builder()
                        .name("vpc-id")
                        .values(filter.getVpcId())
                        .build());
                }
            }

            DescribeSecurityGroupsResponse response =
                getClient().describeSecurityGroups(requestBuilder.build());

            return response.securityGroups().stream()
                .map(this::convertSecurityGroupInfo)
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw normalizeException(e, "Failed to describe security groups");
        }
    }

    @Override
    public List<ElasticIpInfo> describeAddresses() {
        try {
            // Lists every Elastic IP address in the region, associated or not. Unassociated
            // addresses end up with null instance and association IDs after conversion.
            DescribeAddressesRequest request = DescribeAddressesRequest.builder().build();
            DescribeAddressesResponse response = getClient().describeAddresses(request);

            return response.addresses().stream()
                .map(this::convertElasticIpInfo)
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw normalizeException(e, "Failed to describe Elastic IP addresses");
        }
    }

    @Override
    public void associateAddress(String instanceId, String allocationId) {
        try {
            // allowReassociation(false) makes EC2 refuse an address that is already associated
            // elsewhere, instead of moving it to this instance.
            AssociateAddressRequest request = AssociateAddressRequest.builder()
                .instanceId(instanceId)
                .allocationId(allocationId)
                .allowReassociation(false)
                .build();

            getClient().associateAddress(request);
        } catch (Exception e) {
            throw normalizeException(e, "Failed to associate Elastic IP " + allocationId + " with instance " + instanceId);
        }
    }

    /**
     * Convert SDK Address to generic ElasticIpInfo.
     */
    private ElasticIpInfo convertElasticIpInfo(software.amazon.awssdk.services.ec2.model.Address address) {
        // Copies the fields directly. For an unassociated address, instanceId, associationId and
        // networkInterfaceId stay null.
        ElasticIpInfo info = new ElasticIpInfo();
        info.setAllocationId(address.allocationId());
        info.setPublicIp(address.publicIp());
        info.setInstanceId(address.instanceId());
        info.setAssociationId(address.associationId());
        info.setNetworkInterfaceId(address.networkInterfaceId());
        return info;
    }

    /**
     * Convert SDK KeyPairInfo to generic KeyPairInfo model.
     */
    private KeyPairInfo convertKeyPairInfo(software.amazon.awssdk.services.ec2.model.KeyPairInfo sdkKeyPair) {
        // Unlike the instance and image converters, tags are copied whenever the list is non-null,
        // so an empty list gives an empty map instead of the model default.
        KeyPairInfo keyPairInfo = new KeyPairInfo();
        keyPairInfo.setKeyName(sdkKeyPair.keyName());
        keyPairInfo.setKeyFingerprint(sdkKeyPair.keyFingerprint());
        keyPairInfo.setKeyType(sdkKeyPair.keyType().toString());

        // Convert tags
        if (sdkKeyPair.tags() != null) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : sdkKeyPair.tags()) {
                tags.put(tag.key(), tag.value());
            }
            keyPairInfo.setTags(tags);
        }

        return keyPairInfo;
    }

    /**
     * Convert SDK SecurityGroup to generic SecurityGroupInfo model.
     */
    private SecurityGroupInfo convertSecurityGroupInfo(SecurityGroup sdkSecurityGroup) {
        // Same tag handling as convertKeyPairInfo: a non-null but empty tag list still produces an
        // empty map.
        SecurityGroupInfo sgInfo = new SecurityGroupInfo();
        sgInfo.setGroupId(sdkSecurityGroup.groupId());
        sgInfo.setGroupName(sdkSecurityGroup.groupName());
        sgInfo.setDescription(sdkSecurityGroup.description());
        sgInfo.setVpcId(sdkSecurityGroup.vpcId());
        sgInfo.setOwnerId(sdkSecurityGroup.ownerId());

        // Convert tags
        if (sdkSecurityGroup.tags() != null) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : sdkSecurityGroup.tags()) {
                tags.put(tag.key(), tag.value());
            }
            sgInfo.setTags(tags);
        }

        return sgInfo;
    }

    // ========== Dry Run and RunInstances Support ==========

    @Override
    public RunInstancesResult runInstances(RunInstancesSpec spec) {
        try {
            // Image, type and counts are always sent. EC2 launches between minCount and maxCount
            // instances and fails if it cannot launch at least minCount; for example, min 1 and
            // max 3 may return one to three instances. A null spec throws inside the try and is
            // normalized too.
            RunInstancesRequest.Builder requestBuilder = RunInstancesRequest.builder()
                .imageId(spec.getImageId())
                .instanceType(spec.getInstanceType())
                .minCount(spec.getMinCount())
                .maxCount(spec.getMaxCount());

            if (spec.getKeyName() != null) {
                requestBuilder.keyName(spec.getKeyName());
            }

            if (spec.getSubnetId() != null) {
                requestBuilder.subnetId(spec.getSubnetId());
            }

            if (spec.getSecurityGroupIds() != null && !spec.getSecurityGroupIds().isEmpty()) {
                requestBuilder.securityGroupIds(spec.getSecurityGroupIds());
            }

            // userData is passed through unchanged, so it must already be in the base64 form that
            // RunInstances expects.
            if (spec.getUserData() != null) {
                requestBuilder.userData(spec.getUserData());
            }

            // A client token makes the launch idempotent: repeating the call with the same token
            // returns the original launch instead of starting new instances.
            if (spec.getClientToken() != null) {
                requestBuilder.clientToken(spec.getClientToken());
            }

            // Only the exact string "terminate" changes the shutdown behaviour. Any other value,
            // including null, leaves EC2's default of stop.
            if ("terminate".equals(spec.getShutdownBehavior())) {
                requestBuilder.instanceInitiatedShutdownBehavior(
                    ShutdownBehavior.TERMINATE);
            }

            RunInstancesResponse response = getClient().runInstances(requestBuilder.build());

            // The result's instances are converted before tagging, so their tag maps do not
            // include the spec's tags.
            RunInstancesResult result = new RunInstancesResult();
            result.setReservationId(response.reservationId());

            List<Ec2Instance> instances = new ArrayList<>();
            for (Instance instance : response.instances()) {
                instances.add(convertToEc2Instance(instance));
            }
            result.setInstances(instances);

            // Create tags if specified
            if (spec.getTags() != null && !spec.getTags().isEmpty() && !instances.isEmpty()) {
                List<String> instanceIds = instances.stream()
                    .map(Ec2Instance::getInstanceId)
                    .collect(Collectors.toList());
                // If tagging throws, the just-launched instances are terminated and the tagging
                // error is rethrown. If termination itself throws, that exception propagates
                // instead. Either way, the outer catch passes it through normalizeException.
                try {
                    createTags(instanceIds, spec.getTags());
                } catch (RuntimeException tagFailure) {
                    // Launched but not tagged: terminate them, so that the failed call leaves none running
                    terminateInstances(instanceIds);
                    throw tagFailure;
                }
            }

            return result;

        } catch (Exception e) {
            throw normalizeException(e, "Failed to run instances");
        }
    }

    @Override
    public void createTags(List<String> resourceIds, Map<String, String> tags) {
        try {
            // Null or empty IDs or tags make the call a no-op: no client is obtained and no
            // request is sent.
            if (resourceIds == null || resourceIds.isEmpty() || tags == null || tags.isEmpty()) {
                return;
            }

            // Each map entry becomes one Tag, and every listed resource receives all tags in a
            // single request. Example: two IDs and {env: prod} tag both resources with env=prod.
            List<Tag> tagList = tags.entrySet().stream()
                .map(entry -> Tag.builder()
                    .key(entry.getKey())
                    .value(entry.getValue())
                    .build())
                .collect(Collectors.toList());

            CreateTagsRequest request = CreateTagsRequest.builder()
                .resources(resourceIds)
                .tags(tagList)
                .build();

            getClient().createTags(request);

        } catch (Exception e) {
            throw normalizeException(e, "Failed to create tags");
        }
    }

    @Override
    public DryRunResult validateRunInstances(RunInstancesSpec spec) {
        try {
            // Builds the same request as runInstances, plus dryRun(true), so EC2 checks
            // permissions and parameters without launching. Spec tags play no part here. getClient
            // runs inside the try, so even a client setup failure comes back as a failed result.
            RunInstancesRequest.Builder requestBuilder = RunInstancesRequest.builder()
                .imageId(spec.getImageId())
                .instanceType(spec.getInstanceType())
                .minCount(spec.getMinCount())
                .maxCount(spec.getMaxCount())
                .dryRun(true);

            if (spec.getKeyName() != null) {
                requestBuilder.keyName(spec.getKeyName());
            }

            if (spec.getSubnetId() != null) {
                requestBuilder.subnetId(spec.getSubnetId());
            }

            if (spec.getSecurityGroupIds() != null && !spec.getSecurityGroupIds().isEmpty()) {
                requestBuilder.securityGroupIds(spec.getSecurityGroupIds());
            }

            if (spec.getUserData() != null) {
                requestBuilder.userData(spec.getUserData());
            }

            // Idempotency token
            if (spec.getClientToken() != null) {
                requestBuilder.clientToken(spec.getClientToken());
            }

            if ("terminate".equals(spec.getShutdownBehavior())) {
                requestBuilder.instanceInitiatedShutdownBehavior(
                    ShutdownBehavior.TERMINATE);
            }

            // With dryRun set, EC2 answers a permitted request with a DryRunOperation error, so
            // the catch block is the usual success path. A normal return is treated as success as
            // well.
            getClient().runInstances(requestBuilder.build());

            // If we get here without exception, the dry run would have succeeded
            return new DryRunResult(true, "Dry run successful - request would succeed");

        } catch (Exception e) {
            // The message checks run first and apply to exceptions of any type. The error-code
            // checks below apply only to Ec2Exception.
            String errorMessage = e.getMessage();

            // Check for various AWS error patterns that indicate valid credentials
            if (errorMessage != null) {
                if (errorMessage.contains("DryRunOperation") ||
                    errorMessage.contains("would have succeeded")) {
                    return new DryRunResult(true, "Dry run successful - " + errorMessage);
                }

                // VPCIdNotSpecified counts as success because EC2 accepted the credentials but
                // found no default VPC to launch into.
                if (errorMessage.contains("VPCIdNotSpecified")) {
                    return new DryRunResult(true,
                        "Validated: Credentials are valid. VPC configuration required for actual launches.");
                }
            }

            // Check error code for AWS-specific indicators
            String errorCode = null;
            if (e instanceof Ec2Exception) {
                Ec2Exception ec2Exception = (Ec2Exception) e;
                // awsErrorDetails may be null, in which case errorCode stays null. Example: code
                // UnauthorizedOperation matches neither case, so the method returns a failed
                // result that carries that code and the original message.
                errorCode = ec2Exception.awsErrorDetails() != null ?
                    ec2Exception.awsErrorDetails().errorCode() : null;

                if ("DryRunOperation".equals(errorCode)) {
                    return new DryRunResult(true, "Dry run successful - operation would have succeeded");
                }

                if ("VPCIdNotSpecified".equals(errorCode)) {
                    return new DryRunResult(true,
                        "Validated: Credentials are valid. VPC configuration required for actual launches.");
                }
            }

            // Other errors - credentials might be valid but configuration is wrong
            return new DryRunResult(false, "Dry run failed: " + errorMessage, errorCode);
        }
    }

    @Override
    public List<VpcInfo> describeVpcs() {
        try {
            DescribeVpcsRequest request = DescribeVpcsRequest.builder().build();
            // Lists every VPC in the region with no filter.
            DescribeVpcsResponse response = getClient().describeVpcs(request);

            return response.vpcs().stream()
                .map(this::convertVpcInfo)
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw normalizeException(e, "Failed to describe VPCs");
        }
    }

    @Override
    public List<SubnetInfo> describeSubnets(String vpcId) {
        try {
            DescribeSubnetsRequest.Builder requestBuilder = DescribeSubnetsRequest.builder();

            // Without a vpcId the request is unfiltered and returns subnets from all VPCs. With
            // one, the vpc-id filter restricts the result to that VPC.
            if (vpcId != null && !vpcId.isEmpty()) {
                requestBuilder.filters(Filter.builder()
                    .name("vpc-id")
                    .values(vpcId)
                    .build());
            }

            DescribeSubnetsResponse response = getClient().describeSubnets(requestBuilder.build());

            return response.subnets().stream()
                .map(this::convertSubnetInfo)
                .collect(Collectors.toList());
        } catch (Exception e) {
            throw normalizeException(e, "Failed to describe subnets");
        }
    }

    /**
     * Convert SDK Vpc to generic VpcInfo model.
     */
    private VpcInfo convertVpcInfo(software.amazon.awssdk.services.ec2.model.Vpc vpc) {
        VpcInfo info = new VpcInfo();
        info.setVpcId(vpc.vpcId());
        info.setCidrBlock(vpc.cidrBlock());
        info.setState(vpc.stateAsString());
        // isDefault is a nullable Boolean in the SDK model, so a missing flag maps to false rather
        // than unboxing null.
        info.setDefault(vpc.isDefault() != null ? vpc.isDefault() : false);
        info.setOwnerId(vpc.ownerId());

        // Convert tags
        if (vpc.tags() != null) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : vpc.tags()) {
                tags.put(tag.key(), tag.value());
            }
            info.setTags(tags);
        }

        return info;
    }

    /**
     * Convert SDK Subnet to generic SubnetInfo model.
     */
    private SubnetInfo convertSubnetInfo(software.amazon.awssdk.services.ec2.model.Subnet subnet) {
        SubnetInfo info = new SubnetInfo();
        info.setSubnetId(subnet.subnetId());
        info.setVpcId(subnet.vpcId());
        info.setCidrBlock(subnet.cidrBlock());
        info.setAvailabilityZone(subnet.availabilityZone());
        info.setState(subnet.stateAsString());
        // Each nullable Boolean or Integer is defaulted (false or 0) before it reaches the model's
        // setters, so the model never receives a null for these fields.
        info.setDefaultForAz(subnet.defaultForAz() != null ? subnet.defaultForAz() : false);
        info.setAvailableIpAddressCount(subnet.availableIpAddressCount() != null ?
            subnet.availableIpAddressCount() : 0);
        info.setMapPublicIpOnLaunch(subnet.mapPublicIpOnLaunch() != null ?
            subnet.mapPublicIpOnLaunch() : false);

        // Convert tags
        if (subnet.tags() != null) {
            Map<String, String> tags = new HashMap<>();
            for (Tag tag : subnet.tags()) {
                tags.put(tag.key(), tag.value());
            }
            info.setTags(tags);
        }

        return info;
    }

    @Override
    public String getSdkVersion() {
        // Return the AWS SDK version for this adapter
        return "2.33.11";
    }

    /**
     * Normalize AWS SDK exceptions to canonical exception types.
     */
    private RuntimeException normalizeException(Exception e, String context) {
        // Returns rather than throws, so callers write "throw normalizeException(...)" and the
        // compiler sees every catch block end in a throw. The exception type is chosen by the
        // normalizer.
        return exceptionNormalizer.normalize(e);
    }

    @Override
    public void close() {
        // Same steps as cleanup: close the client if one exists and clear the field, so a second
        // close does nothing.
        if (ec2Client != null) {
            ec2Client.close();
            ec2Client = null;
        }
    }
}
